/*
 * Lists resource pools matching a FilterSpec in one or two asynchronous query rounds. When hosts
 * are given, phaseBegin first queries their parents, and phaseOnHostQuery passes those parent ids
 * on to queryResourcePools. Without hosts, phaseBegin calls queryResourcePools directly with null.
 * queryResourcePools adds one condition for each non-empty filter set, runs the query and
 * registers its future. phaseOnResourcePoolQuery then rejects results over RESULT_LIMIT or turns
 * each row into a Summary. The futures are exchanged between phases through the string keys.
 */
package com.vmware.vsphereshim.impl.vcenter.resourcepool;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcenter.ResourcePoolTypes;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.ResourcePoolQuery;
import com.vmware.vsphereshim.query.model.HostModel;
import com.vmware.vsphereshim.query.model.ResourcePoolModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class ResourcePoolListActivity extends SimpleActivity<List<ResourcePoolTypes.Summary>> {

    private static final LocalizableMessageFactory messageFactory = MessageLib
            .getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(ResourcePoolListActivity.class);

    private static final ResourcePoolListActivity PHASES = Phases
            .of(ResourcePoolListActivity.class);

    /**
     * Keys that pair each registerFuture call with the getFutureResult call in the phase that
     * follows it.
     */
    private static final String HOST_QUERY = "HostQuery";
    private static final String RESOURCE_POOL_QUERY = "ResourcePoolQuery";

    /**
     * Largest number of summaries returned. The query requests 1001 rows: 1000 rows are returned
     * as they are, while 1001 rows mean more matched and cause an error.
     */
    private static final int RESULT_LIMIT = 1000;

    private VlsiUtil vlsiUtil;
    private QueryFactory queryFactory;
    private ResourcePoolTypes.FilterSpec filter;

    public ResourcePoolListActivity(VlsiUtil vlsiUtil, QueryFactory queryFactory,
            ResourcePoolTypes.FilterSpec filter) {
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.queryFactory = queryFactory;
        this.filter = filter;
    }

    @Override
    public Phase phaseBegin() {

        // A null or empty host set skips the host round entirely and adds no compute resource
        // condition.
        Set<String> hosts = filter.getHosts();
        if (hosts != null && !hosts.isEmpty()) {
            AsyncCallbackFuture<List<HostModel>> f =
                    new AsyncCallbackFuture<List<HostModel>>();
            queryFactory.fromHost().selectParent()
                    .whereHost(ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(hosts))
                    .list(f);
            registerFuture(HOST_QUERY, f);
            return PHASES.phaseOnHostQuery();
        }

        // Null tells queryResourcePools to add no compute resource condition.
        return queryResourcePools(null);
    }

    @SuppressWarnings("unused")
    public Phase phaseOnHostQuery() {

        try {
            List<HostModel> hostModels = getFutureResult(HOST_QUERY);
            // Hosts were requested but none matched. Returning here matters because an empty list
            // would make queryResourcePools drop the compute resource condition and return pools
            // unrelated to any host.
            if (hostModels.isEmpty()) {
                return finish(new ArrayList<ResourcePoolTypes.Summary>());
            }
            List<String> computeResources = new ArrayList<String>(hostModels.size());
            for (HostModel hostModel : hostModels) {
                // Each host's parent is a global id, converted to a managed object id here and
                // converted back when the condition is built.
                computeResources.add(vlsiUtil.globalCisIdToMoid(hostModel.getParent()));
            }
            return queryResourcePools(computeResources);
        } catch (ExecutionException e) {
            // The failure finishes the activity with the exception's cause rather than the
            // ExecutionException wrapper.
            Throwable t = e.getCause();
            return finish(t);
        }
    }

    private Phase queryResourcePools(List<String> computeResources) {

        // One extra result so that exceeding the limit can be detected
        ResourcePoolQuery query = queryFactory.fromResourcePool()
                .selectId().selectName()
                .limitResults(RESULT_LIMIT + 1).sortByResourcePool();

        // Each set below adds its condition only when it is non-null and non-empty; an unset
        // filter field leaves that property unconstrained.
        Set<String> resourcePools = filter.getResourcePools();
        if (resourcePools != null && !resourcePools.isEmpty()) {
            query = query.whereResourcePool(ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(resourcePools));
        }

        Set<String> names = filter.getNames();
        if (names != null && !names.isEmpty()) {
            query = query.whereName(ComparisonOperator.IN, names.toArray(new String[names.size()]));
        }

        Set<String> parentResourcePools = filter.getParentResourcePools();
        if (parentResourcePools != null && !parentResourcePools.isEmpty()) {
            // Filtering by parent also limits the result to pools that are not root pools.
            query = query.whereIsRoot(ComparisonOperator.EQUAL, false).whereParent(
                    ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(parentResourcePools));
        }

        Set<String> datacenters = filter.getDatacenters();
        if (datacenters != null && !datacenters.isEmpty()) {
            query = query.whereDatacenter(ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(datacenters));
        }

        // Non-empty only after the host round, when it holds the host parents as managed object
        // ids.
        if (computeResources != null && !computeResources.isEmpty()) {
            query = query.whereComputeResource(ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(computeResources));
        }

        Set<String> clusters = filter.getClusters();
        if (clusters != null && !clusters.isEmpty()) {
            query = query.whereCluster(ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(clusters));
        }

        AsyncCallbackFuture<List<ResourcePoolModel>> f =
                new AsyncCallbackFuture<List<ResourcePoolModel>>();
        // The future must be registered under RESOURCE_POOL_QUERY before the next phase is
        // returned, because that phase reads it by key.
        query.list(f);
        registerFuture(RESOURCE_POOL_QUERY, f);
        return PHASES.phaseOnResourcePoolQuery();
    }

    @SuppressWarnings("unused")
    public Phase phaseOnResourcePoolQuery() {

        List<ResourcePoolModel> rpModels = null;

        try {
            rpModels = getFutureResult(RESOURCE_POOL_QUERY);
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            return finish(t);
        }

        // Since at most RESULT_LIMIT + 1 rows are requested, this is true exactly when 1001 rows
        // came back, and no partial list is returned.
        if (rpModels.size() > RESULT_LIMIT) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.resource_pool.too_many_matches");
            return finish(new UnableToAllocateResource(Arrays.asList(msg), null));
        }

        List<ResourcePoolTypes.Summary> result = new ArrayList<ResourcePoolTypes.Summary>(rpModels.size());
        // Summaries keep the order from sortByResourcePool in the query.
        for (ResourcePoolModel model : rpModels) {
            result.add(convertResourcePoolModel2Summary(model));
        }
        return finish(result);
    }

    private ResourcePoolTypes.Summary convertResourcePoolModel2Summary(ResourcePoolModel model) {

        // The row's pool id comes back as a global id and is converted to a managed object id for
        // the summary.
        String resourcePool = vlsiUtil.globalCisIdToMoid(model.getResourcePool());
        ResourcePoolTypes.Summary summary =
                new ResourcePoolTypes.Summary.Builder(resourcePool, model.getName()).build();

        return summary;
    }

}
