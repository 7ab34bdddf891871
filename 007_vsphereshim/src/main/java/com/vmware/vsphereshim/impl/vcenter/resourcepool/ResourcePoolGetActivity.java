/*
 * Looks up one resource pool by its managed object id as a two-phase asynchronous activity.
 * phaseBegin starts a query for the pool's name and children and registers its future under
 * RESOURCE_POOL_QUERY. phaseOnResourcePoolQuery reads that future under the same key. It finishes
 * with NotFound when no row matched, or with an Info built from the first row. Children are
 * narrowed to resource pools and converted back to managed object ids.
 */
package com.vmware.vsphereshim.impl.vcenter.resourcepool;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.ResourcePoolTypes;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.model.ResourcePoolModel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class ResourcePoolGetActivity extends SimpleActivity<ResourcePoolTypes.Info> {

    private static final LocalizableMessageFactory messageFactory = MessageLib
            .getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(ResourcePoolGetActivity.class);

    private static final ResourcePoolGetActivity PHASES = Phases
            .of(ResourcePoolGetActivity.class);
    /**
     * Key that pairs registerFuture in phaseBegin with getFutureResult in the next phase, so both
     * must use this same string.
     */
    private static final String RESOURCE_POOL_QUERY = "ResourcePoolQuery";

    private VlsiUtil vlsiUtil;
    private QueryFactory queryFactory;
    /**
     * Managed object id from the caller, converted to a global id for the query filter and also
     * placed unchanged in the not-found message.
     */
    private String resourcePool;

    public ResourcePoolGetActivity(VlsiUtil vlsiUtil, QueryFactory queryFactory,
            String resourcePool) {
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.queryFactory = queryFactory;
        this.resourcePool = resourcePool;
    }

    @Override
    public Phase phaseBegin() {

        AsyncCallbackFuture<List<ResourcePoolModel>> f =
                new AsyncCallbackFuture<List<ResourcePoolModel>>();
        // Only name and children are selected, which are the two fields the conversion reads; the
        // pool filter is an equality match on the converted id.
        queryFactory.fromResourcePool().selectName().selectChildren()
                .whereResourcePool(ComparisonOperator.EQUAL, vlsiUtil.moIdToGlobalCisId(resourcePool))
                .list(f);
        registerFuture(RESOURCE_POOL_QUERY, f);

        // The next phase reads the future registered just above, so registration has to happen
        // before this return.
        return PHASES.phaseOnResourcePoolQuery();
    }

    @SuppressWarnings("unused")
    public Phase phaseOnResourcePoolQuery() {

        List<ResourcePoolModel> resourcePoolModels = null;

        try {
            // A failed query finishes the activity with an error converted by ErrorLib instead of
            // letting the exception escape the phase.
            resourcePoolModels = getFutureResult(RESOURCE_POOL_QUERY);
        } catch (ExecutionException e) {
            return finish(ErrorLib.convertQueryLibException(e));
        }

        // An empty result means no pool has the requested id, reported as NotFound carrying that
        // id.
        if (resourcePoolModels.size() == 0) {

            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.resource_pool.not_found", resourcePool);
            return finish(new NotFound(Arrays.asList(msg), null));
        }

        // Asserts are checked only when enabled; otherwise the first row is used without checking
        // whether more rows came back.
        assert (resourcePoolModels.size() == 1);
        return finish(convertResourcePoolModel2Info(resourcePoolModels.get(0)));
    }

    private ResourcePoolTypes.Info convertResourcePoolModel2Info(ResourcePoolModel model) {
        List<ManagedObjectReference> children = model.getChildren();
        // Sized for all children even though only resource pool children are kept; the set also
        // drops any duplicate ids.
        Set<String> resourcePools = new HashSet<String>(children.size());
        for (ManagedObjectReference child : children) {
            // The type is matched exactly against "ResourcePool", so children of any other type
            // are left out of the result.
            if ("ResourcePool".equals(child.getType())) {
                resourcePools.add(vlsiUtil.globalCisIdToMoid(child.getValue()));
            }
        }
        ResourcePoolTypes.Info info =
                new ResourcePoolTypes.Info.Builder(model.getName(), resourcePools).build();

        return info;
    }
}
