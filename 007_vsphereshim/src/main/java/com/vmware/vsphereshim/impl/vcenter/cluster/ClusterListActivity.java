/*
 * Lists vCenter clusters that match a FilterSpec and returns a ClusterTypes.Summary for each one.
 * phaseBegin builds a sorted query for id, name, HA and DRS flags, adds an IN condition for each
 * non-empty filter set, and registers the asynchronous result under CLUSTER_QUERY.
 * phaseOnClusterQuery then fails on a query error or on more than RESULT_LIMIT rows. Otherwise it
 * converts every row, mapping global ids back to managed object ids.
 */
package com.vmware.vsphereshim.impl.vcenter.cluster;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcenter.ClusterTypes;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.query.ClusterQuery;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.model.ClusterModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity for cluster.list.
 */
@TransientActivity
public class ClusterListActivity extends SimpleActivity<List<ClusterTypes.Summary>> {
    private static final LocalizableMessageFactory messageFactory
            = MessageLib.getMessageFactory();
    private static final Logger logger
            = LoggerFactory.getLogger(ClusterListActivity.class);
    private static final ClusterListActivity PHASES
            = Phases.of(ClusterListActivity.class);

    private static final String CLUSTER_QUERY = "ClusterQuery";
    /**
     * The query asks for RESULT_LIMIT + 1 rows so an overflow can be detected without fetching
     * everything. For example, 1001 returned rows trigger the too_many_matches error, while
     * exactly 1000 rows are returned in full.
     */
    private static final int RESULT_LIMIT = 1000;

    private VlsiUtil vlsiUtil;
    private QueryFactory queryFactory;
    private ClusterTypes.FilterSpec filter;

    public ClusterListActivity(VlsiUtil vlsiUtil, QueryFactory queryFactory,
                               ClusterTypes.FilterSpec filter) {
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.queryFactory = queryFactory;
        this.filter = filter;

    }

    public Phase phaseBegin() {
        // Rows are sorted by cluster, and the result list keeps that order.
        ClusterQuery query = queryFactory.fromCluster().selectId().selectName().
                selectHaEnabled().selectDrsEnabled().limitResults(RESULT_LIMIT + 1).
                sortByCluster();

        // A null or empty set adds no condition. Each non-empty set adds one IN condition to the
        // query.
        final Set<String> clusters = filter.getClusters();
        if (clusters != null && !clusters.isEmpty()) {
            // Cluster, folder and datacenter filters arrive as managed object ids and are
            // converted to global ids for the query. Names are passed unchanged as a String array.
            query = query.whereCluster(ComparisonOperator.IN,
                    vlsiUtil.moIdToGlobalCisId(clusters));
        }

        final Set<String> names = filter.getNames();
        if (names != null && !names.isEmpty()) {
            query = query.whereName(ComparisonOperator.IN, names.toArray(new String[names.size()]));
        }

        final Set<String> folders = filter.getFolders();
        if (folders != null && !folders.isEmpty()) {
            query = query.whereFolder(ComparisonOperator.IN,
                    vlsiUtil.moIdToGlobalCisId(folders));
        }

        final Set<String> datacenters = filter.getDatacenters();
        if (datacenters != null && !datacenters.isEmpty()) {
            query = query.whereDatacenter(ComparisonOperator.IN,
                    vlsiUtil.moIdToGlobalCisId(datacenters));
        }


        AsyncCallbackFuture<List<ClusterModel>> f = new AsyncCallbackFuture<>();
        // list completes f asynchronously; the phase does not wait for it.
        query.list(f);

        this.registerFuture(CLUSTER_QUERY, f);

        return PHASES.phaseOnClusterQuery();
    }

    public Phase phaseOnClusterQuery() {
        List<ClusterModel> clusterModels = null;
        try {
            clusterModels = getFutureResult(CLUSTER_QUERY);
        } catch (ExecutionException e) {
            // Query failures end the activity with the error that ErrorLib derives from the
            // exception.
            return finish(ErrorLib.convertQueryLibException(e));
        }

        // More than RESULT_LIMIT rows means the limit + 1 fetch was filled. The whole call then
        // fails with UnableToAllocateResource instead of returning a truncated list.
        if (clusterModels.size() > RESULT_LIMIT) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.cluster.too_many_matches");
            return finish(new UnableToAllocateResource(
                    Arrays.asList(msg), null));
        }

        // The list is presized to the row count, since every row becomes exactly one Summary.
        final List<ClusterTypes.Summary> result =
                new ArrayList<>(clusterModels.size());

        for (ClusterModel model: clusterModels) {
            result.add(convertClusterModel2Summary(model));
        }

        return finish(result);
    }

    private ClusterTypes.Summary convertClusterModel2Summary(
            ClusterModel model) {
        // The cluster's global id is converted back to a managed object id; name and the HA and
        // DRS flags are copied as the query returned them.
        return new ClusterTypes.Summary.Builder(
                vlsiUtil.globalCisIdToMoid(model.getCluster()),
                model.getName(), model.getHaEnabled(), model.getDrsEnabled()).
            build();
    }
}
