/*
 * Lists hosts matching a FilterSpec as a phased activity whose phases hand queries to one another
 * through named futures. phaseBegin either goes straight to the host query or, when folders are
 * given, starts cluster and compute resource queries scoped to those folders.
 * phaseOnComputeResourceQueries turns their results into sets of parent ids. queryHosts builds the
 * host query from every filter field and registers its future, and phaseOnHostQuery turns the rows
 * into Summaries. Static maps translate connection and power states between the vim enums and the
 * vapi types.
 */
package com.vmware.vsphereshim.impl.vcenter.host;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.ArgumentLocations;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcenter.HostTypes.ConnectionState;
import com.vmware.vcenter.HostTypes.FilterSpec;
import com.vmware.vcenter.HostTypes.PowerState;
import com.vmware.vcenter.HostTypes.Summary;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.HostQuery;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.model.ClusterModel;
import com.vmware.vsphereshim.query.model.ComputeResourceModel;
import com.vmware.vsphereshim.query.model.HostModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class ListActivity extends SimpleActivity<List<Summary>> {
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(ListActivity.class);
    /**
     * Used to name the next phase to run, as in the return statements of phaseBegin and
     * queryHosts.
     */
    private static final ListActivity PHASES = Phases.of(ListActivity.class);

    /**
     * Each key is written by registerFuture in one phase and read by getFutureResult in the next,
     * so the two uses must match.
     */
    private static final String CLUSTER_QUERY = "ClusterQuery";
    private static final String COMPUTE_RESOURCE_QUERY = "ComputeResourceQuery";
    private static final String HOST_QUERY = "HostQuery";
    /**
     * More than this many matches fails the request. The query asks for one extra row so an
     * overflow can be detected: 1001 rows raise too_many_matches, while exactly 1000 are returned.
     */
    private static final int RESULT_LIMIT = 1000;

    private VlsiUtil vlsiUtil;
    private QueryFactory queryFactory;

    private FilterSpec filter;

    private static final Map<HostSystem.ConnectionState, ConnectionState> vimConnectionState2VapiConnectionState;
    private static final Map<ConnectionState.Values, HostSystem.ConnectionState> vapiConnectionState2VimConnectionState;
    private static final Map<HostSystem.PowerState, PowerState> vimPowerState2VapiPowerState;
    private static final Map<PowerState.Values, HostSystem.PowerState> vapiPowerState2VimPowerState;
    static {
        Map<HostSystem.ConnectionState, ConnectionState> _vimConnectionState2VapiConnectionState = new EnumMap<>(
                HostSystem.ConnectionState.class);
        _vimConnectionState2VapiConnectionState.put(HostSystem.ConnectionState.connected, ConnectionState.CONNECTED);
        _vimConnectionState2VapiConnectionState
                .put(HostSystem.ConnectionState.disconnected, ConnectionState.DISCONNECTED);
        _vimConnectionState2VapiConnectionState
                .put(HostSystem.ConnectionState.notResponding, ConnectionState.NOT_RESPONDING);
        vimConnectionState2VapiConnectionState = Collections.unmodifiableMap(_vimConnectionState2VapiConnectionState);

        Map<ConnectionState.Values, HostSystem.ConnectionState> _vapiConnectionState2VimConnectionState = new EnumMap<>(
                ConnectionState.Values.class);
        _vapiConnectionState2VimConnectionState.put(ConnectionState.Values.CONNECTED,
                HostSystem.ConnectionState.connected);
        _vapiConnectionState2VimConnectionState.put(ConnectionState.Values.DISCONNECTED,
                HostSystem.ConnectionState.disconnected);
        _vapiConnectionState2VimConnectionState.put(ConnectionState.Values.NOT_RESPONDING,
                HostSystem.ConnectionState.notResponding);
        vapiConnectionState2VimConnectionState = Collections.unmodifiableMap(_vapiConnectionState2VimConnectionState);

        Map<HostSystem.PowerState, PowerState> _vimPowerState2VapiPowerState = new EnumMap<>(
                HostSystem.PowerState.class);
        _vimPowerState2VapiPowerState.put(HostSystem.PowerState.poweredOff, PowerState.POWERED_OFF);
        _vimPowerState2VapiPowerState.put(HostSystem.PowerState.poweredOn, PowerState.POWERED_ON);
        _vimPowerState2VapiPowerState.put(HostSystem.PowerState.standBy, PowerState.STANDBY);
        // The entry holds a null value, so looking up unknown gives null, just as a missing key
        // would.
        _vimPowerState2VapiPowerState.put(HostSystem.PowerState.unknown, null); // null represents _UNKNOWN
        vimPowerState2VapiPowerState = Collections.unmodifiableMap(_vimPowerState2VapiPowerState);

        Map<PowerState.Values, HostSystem.PowerState> _vapiPowerState2VimPowerState = new EnumMap<>(
                PowerState.Values.class);
        _vapiPowerState2VimPowerState.put(PowerState.Values.POWERED_OFF, HostSystem.PowerState.poweredOff);
        _vapiPowerState2VimPowerState.put(PowerState.Values.POWERED_ON, HostSystem.PowerState.poweredOn);
        _vapiPowerState2VimPowerState.put(PowerState.Values.STANDBY, HostSystem.PowerState.standBy);
        // There is no entry for an unknown vapi power state, so a lookup for it returns null.
        vapiPowerState2VimPowerState = Collections.unmodifiableMap(_vapiPowerState2VimPowerState);
    }

    public ListActivity(VlsiUtil vlsiUtil,
                        QueryFactory queryFactory,
                        FilterSpec filter) {
        // Every list request creates a fresh handle and entity id for its activity.
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.queryFactory = queryFactory;
        this.filter = filter;
    }

    public Phase phaseBegin() {
        Set<String> folders = filter.getFolders();
        // With no folder filter, both folder sets are passed as null, and queryHosts reads null as
        // no folder restriction.
        if (folders == null || folders.isEmpty()) {
            return queryHosts(null, null);
        }

        // Both folder queries are started whatever the standalone flag says; the next phase reads
        // only the ones the flag calls for.
        AsyncCallbackFuture<List<ClusterModel>> clusterFuture = new AsyncCallbackFuture<>();
        queryFactory.fromCluster()
                    .selectId()
                    .whereFolder(ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(folders))
                    .list(clusterFuture);
        registerFuture(CLUSTER_QUERY, clusterFuture);

        AsyncCallbackFuture<List<ComputeResourceModel>> computeResourceFuture = new AsyncCallbackFuture<>();
        queryFactory.fromComputeResource()
                .selectId()
                .whereFolder(ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(folders))
                .list(computeResourceFuture);
        registerFuture(COMPUTE_RESOURCE_QUERY, computeResourceFuture);

        return PHASES.phaseOnComputeResourceQueries();
    }

    public Phase phaseOnComputeResourceQueries() {
        Set<String> clusters = new HashSet<>();
        Set<String> computeResources = new HashSet<>();
        // null/true/false for whether we match standalone ComputeResource hosts
        Boolean standalone = filter.getStandalone();
        try {
            // For null or false, hosts under clusters in the folders can match; for true this
            // block is skipped and clusters stays empty. The next block runs for null or true, so
            // null collects both kinds of parent.
            if (standalone == null || !standalone) {
                @SuppressWarnings("unchecked")
                List<ClusterModel> clusterModels = (List<ClusterModel>) getFutureResult(CLUSTER_QUERY);
                for (ClusterModel clusterModel : clusterModels) {
                    clusters.add(vlsiUtil.globalCisIdToMoid(clusterModel.getCluster()));
                }
            }

            if (standalone == null || standalone) {
                @SuppressWarnings("unchecked")
                List<ComputeResourceModel> computeResourceModels =
                        (List<ComputeResourceModel>) getFutureResult(COMPUTE_RESOURCE_QUERY);
                for (ComputeResourceModel computeResourceModel : computeResourceModels) {
                    computeResources.add(vlsiUtil.globalCisIdToMoid(computeResourceModel.getComputeResource()));
                }
            }
        } catch (ExecutionException e) {
            // A failure in either folder query ends the activity with an error converted from the
            // query exception.
            return finish(ErrorLib.convertQueryLibException(e));
        }

        // Both sets are non-null here, even when empty, so queryHosts treats them as a folder
        // restriction. A folder holding no matching parents therefore yields an empty result.
        return queryHosts(clusters, computeResources);
    }

    private Phase queryHosts(Set<String> clustersFromFolders, Set<String> computeResourcesFromFolders) {
        HostQuery query = queryFactory.fromHost()
                .selectId()
                .selectName()
                .selectConnectionState()
                .selectPowerState()
                .limitResults(RESULT_LIMIT + 1)
                .sortByHost();

        Set<String> hosts = filter.getHosts();
        // Each set filter adds an IN clause only when it is non-empty. A null or empty set places
        // no restriction.
        if (hosts != null && !hosts.isEmpty()) {
            query = query.whereHost(ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(hosts));
        }

        Set<String> names = filter.getNames();
        if (names != null && !names.isEmpty()) {
            query = query.whereName(ComparisonOperator.IN, names.toArray(new String[names.size()]));
        }

        Set<String> datacenters = filter.getDatacenters();
        if (datacenters != null && !datacenters.isEmpty()) {
            query = query.whereDatacenter(ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(datacenters));
        }

        Boolean standalone = filter.getStandalone();
        if (standalone != null) {
            // Standalone is matched exactly when given; when null, hosts of both kinds remain.
            query = query.whereIsStandalone(ComparisonOperator.EQUAL, standalone);
        }

        // Explicit clusters, when given, are intersected with the folder clusters, and folder
        // compute resources are not added. Otherwise the parents are the union of both folder
        // sets. Example: clusters {c1,c2} with folder clusters {c2,c3} gives parents {c2}.
        Set<String> clusters = filter.getClusters();
        if ((clusters != null && !clusters.isEmpty())
                || (clustersFromFolders != null) || (computeResourcesFromFolders != null)) {
            Set<String> parents = new HashSet<>();
            if (clusters != null && !clusters.isEmpty()) {
                parents.addAll(clusters);
                if (clustersFromFolders != null) {
                    parents.retainAll(clustersFromFolders);
                }
            } else {
                if (clustersFromFolders != null) {
                    parents.addAll(clustersFromFolders);
                }
                if (computeResourcesFromFolders != null) {
                    parents.addAll(computeResourcesFromFolders);
                }
            }
            // An empty parent set cannot match any host, so the activity finishes with an empty
            // list and no host query is sent.
            if (parents.size() == 0) {
                // Nothing can match
                return finish(Collections.<Summary>emptyList());
            } else {
                query = query.whereParent(ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(parents), new String[0]);
            }
        }

        Set<ConnectionState> connectionStates = filter.getConnectionStates();
        if (connectionStates != null && !connectionStates.isEmpty()) {
            // The array is sized to the set and filled in the set's iteration order.
            HostSystem.ConnectionState[] states = new HostSystem.ConnectionState[connectionStates.size()];
            int i = 0;
            for (ConnectionState connectionState : connectionStates) {
                // One unknown value fails the whole request with InvalidArgument pointing at
                // filter.connection_state, even when the other values are valid.
                if (connectionState.isUnknown()) {
                    // Unknown connection states can't be mapped, so reject them.
                    LocalizableMessage msg = messageFactory.getLocalizableMessage(
                            "com.vmware.api.vcenter.host.invalid_connection_state",
                            new String[]{connectionState.name()});
                    ArgumentLocations data = new ArgumentLocations(
                            "filter.connection_state", Collections.emptyList());
                    InvalidArgument error = new InvalidArgument(Arrays.asList(msg), data);
                    return finish(error);
                }
                states[i++] = vapiConnectionState2VimConnectionState.get(connectionState.getEnumValue());
            }
            query = query.whereConnectionState(ComparisonOperator.IN, states);
        }

        // The future is registered before switching phases, so phaseOnHostQuery can read it under
        // HOST_QUERY.
        AsyncCallbackFuture<List<HostModel>> f = new AsyncCallbackFuture<>();
        query.list(f);
        registerFuture(HOST_QUERY, f);
        return PHASES.phaseOnHostQuery();
    }

    public Phase phaseOnHostQuery() {
        List<HostModel> hostModels;
        try {
            @SuppressWarnings("unchecked")
            List<HostModel> _hostModels = (List<HostModel>) getFutureResult(HOST_QUERY);
            hostModels = _hostModels;
        } catch (ExecutionException e) {
            return finish(ErrorLib.convertQueryLibException(e));
        }

        // Because the query asks for RESULT_LIMIT + 1 rows, a size above the limit means there
        // were more matches than allowed.
        if (hostModels.size() > RESULT_LIMIT) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.host.too_many_matches", new String[0]);
            return finish(new UnableToAllocateResource(Arrays.asList(msg), null));
        }

        // Summaries keep the query's host order and are sized to match the row count.
        List<Summary> result = new ArrayList<>(hostModels.size());
        for (HostModel model : hostModels) {
            result.add(convertHostModel2Summary(model));
        }
        return finish(result);
    }

    private Summary convertHostModel2Summary(HostModel model) {
        String host = vlsiUtil.globalCisIdToMoid(model.getHost());
        // Connection states missing from the map come back as null, and power state unknown
        // becomes null and leaves the power state unset.
        ConnectionState connectionState = vimConnectionState2VapiConnectionState.get(model.getConnectionState());
        PowerState powerState = vimPowerState2VapiPowerState.get(model.getPowerState());

        return new Summary.Builder(host, model.getName(), connectionState)
                .setPowerState(powerState)
                .build();
    }
}
