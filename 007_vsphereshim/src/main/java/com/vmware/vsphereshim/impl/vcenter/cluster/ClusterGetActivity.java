/*
 * Fetches one vCenter cluster by its managed object id and turns it into a ClusterTypes.Info. The
 * work is split into two phases. phaseBegin converts the id to a global id, starts an asynchronous
 * query for the cluster's name and resource pool, and registers the query's future under
 * CLUSTER_QUERY. phaseOnClusterQuery reads that future and finishes the activity with a query
 * error, a NotFound when nothing matched, or the converted Info.
 */
package com.vmware.vsphereshim.impl.vcenter.cluster;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.ClusterTypes;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.model.ClusterModel;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity for cluster.get.
 */
@TransientActivity
public class ClusterGetActivity extends SimpleActivity<ClusterTypes.Info> {
    private static final LocalizableMessageFactory messageFactory
            = MessageLib.getMessageFactory();
    private static final Logger logger
            = LoggerFactory.getLogger(ClusterListActivity.class);
    private static final ClusterGetActivity PHASES
            = Phases.of(ClusterGetActivity.class);

    /**
     * Key that links registerFuture in phaseBegin to getFutureResult in phaseOnClusterQuery; both
     * phases must use the same string.
     */
    private static final String CLUSTER_QUERY = "ClusterQuery";

    private VlsiUtil vlsiUtil;
    private QueryFactory queryFactory;
    private String cluster;

    public ClusterGetActivity(VlsiUtil vlsiUtil, QueryFactory queryFactory,
            String cluster) {
        // Each activity instance gets a fresh handle and entity id.
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.queryFactory = queryFactory;
        this.cluster = cluster;
    }

    public Phase phaseBegin() {
        AsyncCallbackFuture<List<ClusterModel>> f = new AsyncCallbackFuture<>();

        // The caller passes a managed object id, but the query filters on global ids, so the id is
        // converted before the EQUAL condition is built.
        queryFactory.fromCluster().selectName().selectResourcePool().
                    whereCluster(ComparisonOperator.EQUAL,
                            vlsiUtil.moIdToGlobalCisId(cluster)).
                    list(f);

        // The future is registered before phaseBegin returns so that the next phase can fetch its
        // result by key.
        this.registerFuture(CLUSTER_QUERY, f);

        // The returned phase is the one that runs once the registered query result is ready to be
        // read.
        return PHASES.phaseOnClusterQuery();
    }

    public Phase phaseOnClusterQuery() {
        List<ClusterModel> clusterModels = null;
        try {
            clusterModels = getFutureResult(CLUSTER_QUERY);
        } catch (ExecutionException e) {
            // A failed query ends the activity with the error that ErrorLib derives from the
            // ExecutionException.
            return finish(ErrorLib.convertQueryLibException(e));
        }

        // An empty result means no cluster has that id; the NotFound message names the id the
        // caller passed in.
        if (clusterModels.size() == 0) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.cluster.not_found",
                    cluster);
            return finish(new NotFound(
                    Arrays.asList(msg), null));
        }
        // An EQUAL filter on a single id should give at most one row; the assert is only checked
        // when assertions are enabled, and otherwise the first row is used.
        assert clusterModels.size() == 1;

        return finish(convertClusterModel2Info(clusterModels.get(0)));
    }

    private ClusterTypes.Info convertClusterModel2Info(
            ClusterModel model) {
        // The resource pool comes back as a global id and is converted to a managed object id, the
        // same form the caller used for the cluster.
        String resourcePool = vlsiUtil.globalCisIdToMoid(model.getResourcePool());

        return new ClusterTypes.Info.Builder(
                model.getName(),
                resourcePool).build();
    }
}
