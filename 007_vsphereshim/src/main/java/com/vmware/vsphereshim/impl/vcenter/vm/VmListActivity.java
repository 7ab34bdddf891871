/*
 * Lists VM summaries in two phases. The first phase turns the filter spec into a query, submits it
 * asynchronously and registers its future under a fixed key. The second phase reads that future,
 * enforces the result cap and converts each row into a summary. The query always keeps only
 * normal-or-primary VMs, sorts by VM and asks for one row more than the cap, so an overflow can be
 * detected. Each non-empty filter set adds one IN condition to the same query, and managed-object
 * ids are converted to global CIS ids on the way in and back on the way out.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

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
import com.vmware.vcenter.VMTypes;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.PowerTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vsphereshim.impl.vcenter.vm.power.PowerHelper;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.VirtualMachineQuery;
import com.vmware.vsphereshim.query.model.VirtualMachineModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Created anew for each list call; the next phase is named by calling the method on the static
 * PHASES object rather than on this instance.
 */
@TransientActivity
public class VmListActivity extends SimpleActivity<List<VMTypes.Summary>> {
    // Create singleton object to define all phases.
    private static final VmListActivity PHASES = Phases.of(VmListActivity.class);
    // LocalizableMessageFactory for error messages.
    private static final LocalizableMessageFactory messageFactory =
        MessageLib.getMessageFactory();
    // Logger for this class
    private static final Logger logger =
        LoggerFactory.getLogger(VmListActivity.class);
    // Query future identifier
    private static final String VIRTUALMACHINE_QUERY = "VirtualMachineQuery";
    // Maximum number of VMs returned by a list call.
    private static final int RESULT_LIMIT = 1000;

    private VlsiUtil vlsiUtil;
    private QueryFactory queryFactory;
    /**
     * Never null when created by VmImpl.list, which substitutes an empty spec; phaseBegin reads
     * its sets without checking the spec itself.
     */
    private VMTypes.FilterSpec filter;

    public VmListActivity(
        VlsiUtil vlsiUtil,
        QueryFactory queryFactory,
        VMTypes.FilterSpec filter) {
        // Both the handle and the entity id are freshly generated, whereas BootGetActivity uses
        // the VM id as its entity id.
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.queryFactory = queryFactory;
        this.filter = filter;
    }

    /**
     * Builds the query and submits it, then hands off to phaseOnVirtualMachineQuery; an unknown
     * power state in the filter ends the activity with InvalidArgument before any query is
     * submitted.
     */
    public Phase phaseBegin() {
        // Build query to be submitted to the resource library
        VirtualMachineQuery query =
            queryFactory.fromVirtualMachine()
            .whereIsNormalOrPrimary(ComparisonOperator.EQUAL, true)
            .selectId()
            .selectName()
            .selectPowerState()
            .selectCpuCount()
            .selectMemorySize()
            // Artificially increase the limit to distinguish the situation where
            // more VMs are returned than allowed.
            .limitResults(RESULT_LIMIT + 1l)
            // Make sure query results are ordered by VM ID
            .sortByVirtualMachine();

        // Add filters to query if needed
        Set<String> vms = filter.getVms();
        if (vms != null && !vms.isEmpty()) {
            // The VM, folder, datacenter, host, cluster and resource pool filters hold
            // managed-object ids and are converted to global CIS ids before matching; the names
            // filter below is matched as given.
            query = query.whereVirtualMachine(
                ComparisonOperator.IN,
                vlsiUtil.moIdToGlobalCisId(vms));
        }

        Set<String> names = filter.getNames();
        // A null set and an empty set are treated alike: neither adds a condition, so it does not
        // filter.
        if (names != null && !names.isEmpty()) {
            query = query.whereName(
                ComparisonOperator.IN,
                names.toArray(new String[names.size()]));
        }

        Set<String> folders = filter.getFolders();
        if (folders != null && !folders.isEmpty()) {
            query = query.whereFolder(
                ComparisonOperator.IN,
                vlsiUtil.moIdToGlobalCisId(folders));
        }

        Set<String> datacenters = filter.getDatacenters();
        if (datacenters != null && !datacenters.isEmpty()) {
            query = query.whereDatacenter(
                ComparisonOperator.IN,
                vlsiUtil.moIdToGlobalCisId(datacenters));
        }

        Set<String> hosts = filter.getHosts();
        if (hosts != null && !hosts.isEmpty()) {
            query = query.whereHost(
                ComparisonOperator.IN,
                vlsiUtil.moIdToGlobalCisId(hosts));
        }

        Set<String> clusters = filter.getClusters();
        if (clusters != null && !clusters.isEmpty()) {
            query = query.whereCluster(
                ComparisonOperator.IN,
                vlsiUtil.moIdToGlobalCisId(clusters));
        }

        Set<String> resourcePools = filter.getResourcePools();
        if (resourcePools != null && !resourcePools.isEmpty()) {
            query = query.whereResourcePool(
                ComparisonOperator.IN,
                vlsiUtil.moIdToGlobalCisId(resourcePools));
        }

        Set<PowerTypes.State> powerStates = filter.getPowerStates();
        if (powerStates != null && !powerStates.isEmpty()) {
            // Convert from enum in vAPI to enum in VLSI
            VirtualMachine.PowerState[] vimPowerStates =
                new VirtualMachine.PowerState[powerStates.size()];
            int i = 0;
            for (PowerTypes.State powerState : powerStates) {
                // Check if this state is supported, otherwise report it as an error
                if (powerState.isUnknown()) {
                    LocalizableMessage msg = messageFactory.getLocalizableMessage(
                        "com.vmware.api.vcenter.vm.invalid_power_state",
                        new String[] {
                            powerState.name()});
                    ArgumentLocations data =
                        new ArgumentLocations("filter.power_states", Collections.emptyList());
                    InvalidArgument error =
                        new InvalidArgument(Arrays.asList(new LocalizableMessage[] {msg}), data);
                    return finish(error);
                }
                // The array is sized to the set and i advances once per state, so every slot gets
                // an entry when the loop completes; for example, a set of two states fills indices
                // 0 and 1.
                vimPowerStates[i++] = PowerHelper.vApiState2VimPowerState.get(powerState);
            }
            query = query.wherePowerState(ComparisonOperator.IN, vimPowerStates);
        }

        // Submit query to resource library
        AsyncCallbackFuture<List<VirtualMachineModel>> f =
            new AsyncCallbackFuture<List<VirtualMachineModel>>();
        // The query runs asynchronously and fills f; registerFuture must use the same key that
        // phaseOnVirtualMachineQuery reads, or the result cannot be found there.
        query.list(f);
        registerFuture(VIRTUALMACHINE_QUERY, f);

        // Names phaseOnVirtualMachineQuery as the next phase, which is where the registered query
        // result is consumed.
        return PHASES.phaseOnVirtualMachineQuery();
    }

    public Phase phaseOnVirtualMachineQuery() {
        List<VirtualMachineModel> vmModels;
        try {
            vmModels = getFutureResult(VIRTUALMACHINE_QUERY);
        } catch (ExecutionException e) {
            // A failed query is converted by ErrorLib into the activity's error result instead of
            // letting the ExecutionException escape the phase.
            return finish(ErrorLib.convertQueryLibException(e));
        }

        // The query was limited to RESULT_LIMIT + 1 rows, so 1001 rows means more than 1000 VMs
        // match and the call fails with UnableToAllocateResource; exactly 1000 rows passes and is
        // returned in full.
        if (vmModels.size() > RESULT_LIMIT) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                "com.vmware.api.vcenter.vm.too_many_matches",
                new String[] {});
            UnableToAllocateResource error =
                new UnableToAllocateResource(Arrays.asList(new LocalizableMessage[] {msg}), null);
            return finish(error);
        }

        // Rows are converted in query order, which is sorted by VM, so the summaries keep that
        // order.
        List<VMTypes.Summary> result = new ArrayList<VMTypes.Summary>(vmModels.size());
        for (VirtualMachineModel model : vmModels) {
            result.add(convertVirtualMachineModel2Summary(model));
        }

        // Return converted result.
        return finish(result);
    }

    /**
     * Maps one query row to a summary: the global CIS id becomes a managed-object id, the VLSI
     * power state is translated through PowerHelper's map, and the CPU count and memory size are
     * copied as the model reports them.
     */
    private VMTypes.Summary convertVirtualMachineModel2Summary(VirtualMachineModel model) {
        // Convert to MoId.
        String vm = vlsiUtil.globalCisIdToMoid(model.getVirtualMachine());

        // Convert PowerState enum.
        PowerTypes.State powerState = PowerHelper.vimPowerState2VapiState.get(
            model.getPowerState());

        // Create VMTypes.Summary instance.
        return new VMTypes.Summary.Builder(
            vm,
            model.getName(),
            powerState)
            .setCpuCount(model.getCpuCount())
            .setMemorySizeMiB(model.getMemorySize())
            .build();
    }
}
