/*
 * Lists vCenter datacenters that match a FilterSpec and returns an id and name Summary for each
 * one. phaseBegin builds a query for id and name, adds an IN condition for each non-empty id, name
 * or folder set, and registers the asynchronous result under DATACENTER_QUERY. phaseOnFolderQuery
 * reads that result. It fails on a query error or on more than RESULT_LIMIT rows, and otherwise
 * converts every row to a Summary.
 */
package com.vmware.vsphereshim.impl.vcenter.datacenter;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcenter.DatacenterTypes;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.DatacenterQuery;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.model.DatacenterModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity for datacenter.list.
 */
@TransientActivity
public class DatacenterListActivity extends SimpleActivity<List<DatacenterTypes.Summary>> {
    private static final LocalizableMessageFactory messageFactory
            = MessageLib.getMessageFactory();
    private static final Logger logger
            = LoggerFactory.getLogger(DatacenterListActivity.class);
    private static final DatacenterListActivity PHASES
            = Phases.of(DatacenterListActivity.class);

    private static final String DATACENTER_QUERY = "DatacenterQuery";
    /**
     * This query sets no row limit, so the size check runs on the complete result. For example,
     * 1001 matching datacenters give too_many_matches, while exactly 1000 are all returned.
     */
    private static final int RESULT_LIMIT = 1000;

    private VlsiUtil vlsiUtil;
    private QueryFactory queryFactory;
    private DatacenterTypes.FilterSpec filter;

    public DatacenterListActivity(VlsiUtil vlsiUtil, QueryFactory queryFactory,
            DatacenterTypes.FilterSpec filter) {
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.queryFactory = queryFactory;
        this.filter = filter;

    }

    public Phase phaseBegin() {
        // No sort is requested, so the result keeps whatever order the query returns.
        DatacenterQuery query = queryFactory.fromDatacenter().selectId().
                selectName();

        // Datacenter ids arrive as managed object ids and are converted to global ids for the
        // whereId condition. A null or empty set adds no condition.
        final Set<String> datacenters = filter.getDatacenters();
        if (datacenters != null && !datacenters.isEmpty()) {
            query = query.whereId(ComparisonOperator.IN,
                    vlsiUtil.moIdToGlobalCisId(datacenters));
        }

        final Set<String> names = filter.getNames();
        if (names != null && !names.isEmpty()) {
            // Names are passed unchanged as a String array.
            query = query.whereName(ComparisonOperator.IN, names.toArray(new String[names.size()]));
        }

        final Set<String> folders = filter.getFolders();
        if (folders != null && !folders.isEmpty()) {
            // The folders filter matches each datacenter's parent folder, after converting the
            // folder moids to global ids.
            query = query.whereParentFolder(ComparisonOperator.IN,
                    vlsiUtil.moIdToGlobalCisId(folders));
        }

        AsyncCallbackFuture<List<DatacenterModel>> f = new AsyncCallbackFuture<>();
        query.list(f);

        this.registerFuture(DATACENTER_QUERY, f);

        // The returned phase reads the DATACENTER_QUERY result registered just above.
        return PHASES.phaseOnFolderQuery();
    }

    public Phase phaseOnFolderQuery() {
        List<DatacenterModel> datacenterModels = null;
        try {
            datacenterModels = getFutureResult(DATACENTER_QUERY);
        } catch (ExecutionException e) {
            // Query failures end the activity with the error that ErrorLib derives from the
            // exception.
            return finish(ErrorLib.convertQueryLibException(e));
        }

        // Over RESULT_LIMIT rows, the whole call fails with UnableToAllocateResource and no
        // partial list is returned.
        if (datacenterModels.size() > RESULT_LIMIT) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.datacenter.too_many_matches");
            return finish(new UnableToAllocateResource(
                    Arrays.asList(msg), null));
        }

        final List<DatacenterTypes.Summary> result =
                new ArrayList<>(datacenterModels.size());

        for (DatacenterModel model: datacenterModels) {
            result.add(convertDatacenterModelToSummary(model));
        }

        return finish(result);
    }

    private DatacenterTypes.Summary convertDatacenterModelToSummary(
            DatacenterModel model) {
        // The global id is converted back to a managed object id, the same form callers pass in
        // the datacenters filter.
        return new DatacenterTypes.Summary.Builder(
                vlsiUtil.globalCisIdToMoid(model.getId()),
                model.getName()).
                build();
    }
}
