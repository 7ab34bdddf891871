/*
 * Relocates an existing virtual machine as a chain of phases, each of which returns the next phase
 * through PHASES or ends the activity with finish. The begin phase resolves the placement
 * identifiers. When a pool, cluster or host is given, it also starts the compute-resource and
 * resource-pool lookups through PlacementHelper. The relocate phase then builds a RelocateSpec
 * from the requested placement and the per-disk datastores and submits it. The returned task is
 * handed to vcTaskMonitor, and its completion ends the activity with no value. Futures pass
 * between phases under string keys, and failures are mapped to vAPI errors.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.VMTypes;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidType;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class VmRelocateActivity extends SimpleActivity<Void> {
    private static final Logger logger = LoggerFactory.getLogger(VmRelocateActivity.class);

    @SuppressWarnings("unchecked")
    private static final VmRelocateActivity PHASES = Phases.of(VmRelocateActivity.class);

    /**
     * Keys for the relocate call's task future and the monitored task's future; each is registered
     * in one phase and read in the next.
     */
    private static final String RELOCATE_VM = "relocate";
    private static final String RELOCATE_VM_TASK = "relocateTask";

    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    private Client vlsiClient;
    private VlsiUtil vlsiUtil;
    private VMTypes.RelocateSpec vmSpec;
    private VirtualMachine vm;
    private VMTypes.RelocatePlacementSpec placementSpec;
    private PlacementHelper placement;

    public VmRelocateActivity() {
    }

    /**
     * The VM id becomes the entity id read back in phaseRelocateVm. A missing placement is
     * replaced by an empty one, and the PlacementHelper is built here, so phaseBegin only has to
     * resolve its identifiers.
     */
    public VmRelocateActivity(final VlsiUtil vlsiUtil, final Client vlsiClient,
                              final ExecutionContext executionContext, final String vm,
                              final VMTypes.RelocateSpec vmSpec) {
        super(VapiUtil.getHandle(executionContext), vm);
        this.vlsiUtil = vlsiUtil;
        this.vlsiClient = vlsiClient;
        this.vmSpec = vmSpec;
        this.placementSpec = this.vmSpec.getPlacement();
        if (placementSpec == null) {
            placementSpec = new VMTypes.RelocatePlacementSpec();
        }
        placement = new PlacementHelper<>(this, vlsiUtil, vlsiClient, placementSpec.getFolder(), placementSpec.getResourcePool(), placementSpec.getHost(),
                placementSpec.getCluster(), placementSpec.getDatastore());
    }

    public Phase phaseBegin() {
        // Resolve placementSpec identifiers into VLSI Stubs (MORs)
        placement.createStubsFromIdentifiers();

        // Without a pool, cluster or host, the lookup phases are skipped and the relocate spec is
        // built right away.
        if (placementSpec.getResourcePool() == null && placementSpec.getCluster() == null &&
                placementSpec.getHost() == null ) {
            // no Resource pool or compute resource, so skip processing
            return PHASES.phaseRelocateVm();
        } else {
            // Start the placement process

            if (placement.getComputeResourceOrResourcePoolStart()) {
                // True from the start call waits on the compute resource; false goes straight to
                // the resource pool result.
                return PHASES.phaseOnGetComputeResourceComplete();
            } else {
                return PHASES.phaseOnGetResourcePoolComplete();
            }
        }
    }

    public Phase phaseOnGetComputeResourceComplete() {
        try {
            // When the done call returns true the resource pool phase runs next; otherwise the
            // relocation is built at once.
            if (placement.getComputeResourceOrResourcePoolDone()) {
                return PHASES.phaseOnGetResourcePoolComplete();
            }
        } catch (Throwable t) {
            return finish(t);
        }
        return PHASES.phaseRelocateVm();
    }
    public Phase phaseOnGetResourcePoolComplete() {
        try {
            placement.getResourcePoolDone();
        } catch (Throwable t) {
            return finish(t);
        }
        return PHASES.phaseRelocateVm();
    }

    public Phase phaseRelocateVm() {
        logger.debug("Relocating VM ... ");
        RelocateSpec relocateSpec = new RelocateSpec();
        if (placementSpec != null) {
            // Each target is set only when requested; unlike cloning, no folder is filled in when
            // none is given.
            if (placementSpec.getFolder() != null) {
                relocateSpec.setFolder(placement.getFolderRef());
            }
            if (placementSpec.getResourcePool() != null) {
                relocateSpec.setPool(placement.getResourcePoolRef());
            }
            if (placementSpec.getHost() != null) {
                relocateSpec.setHost(placement.getHostRef());
            }
            if (placementSpec.getDatastore() != null) {
                relocateSpec.setDatastore(placement.getDatastoreRef());
            }
        }

        // Each disk entry adds a locator that pairs its integer key with the datastore given for
        // that disk.
        if (vmSpec.getDisks() != null) {
            List<RelocateSpec.DiskLocator> disks;
            if (relocateSpec.getDisk() == null) {
                disks = new ArrayList<>();
            } else {
                disks = Arrays.asList(relocateSpec.getDisk());
            }

            for (Map.Entry<String,VMTypes.DiskRelocateSpec> entry : vmSpec.getDisks().entrySet()) {
                addDisk(disks, entry.getKey(), entry.getValue());
            }

            relocateSpec.setDisk(disks.toArray(new RelocateSpec.DiskLocator[disks.size()]));
        }

        logger.trace("Created spec - relocateSpec");
        final Future<ManagedObjectReference> future = new BlockingFuture<>();
        final String vmId = getEntityId();
        logger.debug("Looking up VM {}", vmId);
        // The VM stub is created here from the entity id; the relocate call then delivers a task
        // reference through the future.
        ManagedObjectReference vmRef = IdUtils.createVmMoRef(this.vlsiUtil.idToMoid(vmId), null);
        this.vm = this.vlsiClient.createStub(VirtualMachine.class, vmRef);
        this.vm.relocate(relocateSpec, null, future);
        registerFuture(RELOCATE_VM_TASK, future);
        return PHASES.phaseOnRelocateVmTaskComplete();
    }

    /**
     * A non-numeric key or a missing datastore throws NotFound, the latter with an empty argument;
     * for example, key "2000" yields disk id 2000. These exceptions leave phaseRelocateVm directly
     * rather than through finish.
     */
    private void addDisk(List<RelocateSpec.DiskLocator> disks, String key, VMTypes.DiskRelocateSpec spec) {
        RelocateSpec.DiskLocator diskLocator = new RelocateSpec.DiskLocator();
        try {
            int deviceKey = Integer.parseInt(key);
            diskLocator.setDiskId(deviceKey);
        } catch (NumberFormatException e) {
            throw VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.not_found", key);
        }

        if (spec.getDatastore() == null) {
            throw VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.datastore.not_found", "");
        } else {
            ManagedObjectReference datastoreMoref = IdUtils.createDatastoreMoRef(this.vlsiUtil.idToMoid(spec.getDatastore()), null);
            diskLocator.setDatastore(datastoreMoref);
        }

        disks.add(diskLocator);
    }

    public Phase phaseOnRelocateVmTaskComplete() {
        try {
            ManagedObjectReference taskMoRef = getFutureResult(RELOCATE_VM_TASK);
            logger.debug("Task Moref = {}", taskMoRef);

            // The task reference is handed to vcTaskMonitor and its future is registered for the
            // next phase; a failed relocate call is mapped to a vAPI error.
            final java.util.concurrent.Future<Void> taskFuture = this.vcTaskMonitor.monitorTask(taskMoRef);
            registerFuture(RELOCATE_VM, taskFuture);
            return PHASES.phaseOnRelocateVmComplete();
        } catch (ExecutionException e) {
            return finish(getVapiErrorForRelocateVm(e));
        }
    }

    public Phase phaseOnRelocateVmComplete() {
        try {
            // Only success matters here: the task result is discarded and finish() ends the
            // activity with no value.
            getFutureResult(RELOCATE_VM);
            return finish();
        } catch (ExecutionException e) {
            return finish(getVapiErrorForRelocateVm(e));
        }
    }

    /**
     * Missing objects map as in cloning: the requested folder id gives folder_not_found, and any
     * other id gives not_found. An InvalidType fault becomes InvalidArgument, built from its
     * localized message (empty when null) and its argument. Other causes are returned unchanged.
     */
    private Throwable getVapiErrorForRelocateVm(final ExecutionException exec) {
        Throwable t = exec.getCause();
        if (t instanceof ManagedObjectNotFound) {
            ManagedObjectNotFound e = (ManagedObjectNotFound) t;
            if (e.getObj().getValue().equals(placementSpec.getFolder())) {
                return VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.folder_not_found", this.placementSpec.getFolder());
            } else {
                return VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.not_found", e.getObj().getValue());
            }
        } else if (t instanceof InvalidType) {
            InvalidType invalidTypeEx = (InvalidType) t;
            String msg = t.getLocalizedMessage();
            if (msg == null) {
                msg = "";
            }
            return VapiErrorBuilder.build(InvalidArgument.class, msg, invalidTypeEx.getArgument());
        }
        return t;
    }
}
