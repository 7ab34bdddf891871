/*
 * Clones a virtual machine as a chain of phases, each of which returns the next phase through
 * PHASES or ends the activity with finish. The begin phase resolves the source VM and the
 * placement identifiers. Next come the optional compute-resource and resource-pool lookups, then
 * an optional guest customization spec fetched from the service content. Last, the clone spec is
 * built and submitted. Results cross phases as futures registered under string keys and read in
 * the following phase, while fields such as placement, folderMoref and specification carry state
 * set earlier. A successful run finishes with the new VM's managed object id, and vSphere faults
 * are turned into vAPI errors.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.ArgumentLocations;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.VMTypes;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidType;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class VmCloneActivity extends SimpleActivity<String> {
    private  final static LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

    private static final Logger logger = LoggerFactory.getLogger(VmCloneActivity.class);

    /**
     * Instance produced by Phases.of; every transition in this class is written as a call on it,
     * such as PHASES.phaseCloneVm(), rather than on this.
     */
    @SuppressWarnings("unchecked")
    private static final VmCloneActivity PHASES = Phases.of(VmCloneActivity.class);

    /**
     * Keys for the futures passed between phases: cloneTask holds the clone call's task reference,
     * clone holds the monitored task's result, and contentFuture holds the service instance
     * content; each is registered in one phase and read in the next.
     */
    private static final String CLONE_VM = "clone";
    private static final String CLONE_VM_TASK = "cloneTask";
    private static final String CONTENT_FUTURE = "contentFuture";

    /**
     * Fixed managed object id for the service instance stub created in phaseOnGetContent.
     */
    private static final String SERVICE_INSTANCE = "ServiceInstance";

    @Autowired
    private VmHelper vmHelper;

    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    private Client vlsiClient;
    private VlsiUtil vlsiUtil;
    private VMTypes.CloneSpec vmSpec;
    private VirtualMachine source;

    private VMTypes.ClonePlacementSpec placementSpec;
    private PlacementHelper placement;

    /**
     * Guest customization spec fetched in phaseOnGetContentComplete; it stays null when no
     * customization name is supplied, so phaseCloneVm then leaves customization unset.
     */
    private Specification specification;

    /**
     * Destination folder for the clone: the requested folder when one is given, otherwise the
     * source VM's parent as read in phaseBegin.
     */
    private ManagedObjectReference folderMoref;

    public VmCloneActivity() {
    }

    /**
     * The entity id is the source VM id, read back by getEntityId in phaseBegin. A missing
     * placement is replaced by an empty one so later phases can call its getters without null
     * checks; with every field empty, phaseBegin goes straight to the customization step.
     */
    public VmCloneActivity(VlsiUtil vlsiUtil, final Client vlsiClient,
                           final ExecutionContext executionContext,
                           final VMTypes.CloneSpec vmSpec) {
        super(VapiUtil.getHandle(executionContext), vmSpec.getSource());
        this.vlsiUtil = vlsiUtil;
        this.vlsiClient = vlsiClient;
        this.vmSpec = vmSpec;
        this.placementSpec = this.vmSpec.getPlacement();
        if (placementSpec == null) {
            placementSpec = new VMTypes.ClonePlacementSpec();
        }
    }

    public Phase phaseBegin() {
        final String vmId = getEntityId();
        ManagedObjectReference vmRef = IdUtils.createVmMoRef(this.vlsiUtil.idToMoid(vmId), null);
        this.source = this.vlsiClient.createStub(VirtualMachine.class, vmRef);
        // Resolve placementSpec identifiers into VLSI Stubs (MORs)
        placement = new PlacementHelper<>(this, vlsiUtil, vlsiClient, placementSpec.getFolder(), placementSpec.getResourcePool(), placementSpec.getHost(),
                placementSpec.getCluster(), placementSpec.getDatastore());
        placement.createStubsFromIdentifiers();
        folderMoref = placement.getFolderRef();
        // If folder is not passed, get VirtualMachine Stub parent to get its parent folder Id
        if (folderMoref == null) {
            try {
                // The source VM's parent becomes the target folder; a failure reading it ends the
                // activity with that error.
                folderMoref = this.source.getParent();
            } catch (Throwable t) {
                return finish(t);
            }
        }

        // Only a pool, cluster or host starts the placement phases; a folder or datastore alone
        // skips them, since their references come from createStubsFromIdentifiers.
        if (placementSpec.getResourcePool() == null && placementSpec.getCluster() == null &&
                placementSpec.getHost() == null ) {
            // No Resource Pool or Compute resource specified, so just use recipient folder and skip
            // processing
            return PHASES.phaseOnGetCustomizationSpec();
        } else {
            // Start the placement process

            if (placement.getComputeResourceOrResourcePoolStart()) {
                // The start call's boolean picks the follow-up: true waits on the compute
                // resource, false goes straight to the resource pool result.
                return PHASES.phaseOnGetComputeResourceComplete();
            } else {
                return PHASES.phaseOnGetResourcePoolComplete();
            }
        }
    }

    public Phase phaseOnGetContent() {
        final Future<ServiceInstanceContent> future = new BlockingFuture<ServiceInstanceContent>();
        final ServiceInstance si = this.vlsiClient
                .createStub(ServiceInstance.class, SERVICE_INSTANCE);
        si.getContent(future);
        registerFuture(CONTENT_FUTURE, future);
        return PHASES.phaseOnGetContentComplete();
    }

    public Phase phaseOnGetContentComplete() {
        try {
            // Reads the content requested in phaseOnGetContent; this phase is reached only when a
            // customization name is set, so the name lookups below have a value.
            ServiceInstanceContent content = (ServiceInstanceContent)getUncheckedFutureResult(CONTENT_FUTURE);
            CustomizationSpecManager customizationSpecManager = this.vlsiClient.createStub(CustomizationSpecManager.class, content.customizationSpecManager);
            this.specification = customizationSpecManager.get(this.vmSpec.getGuestCustomizationSpec().getName()).getSpec();
        } catch (ManagedObjectNotFound notfound) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.vm.guest_customization_not_found",
                    new String[] {this.vmSpec.getGuestCustomizationSpec().getName()});
            ArgumentLocations data = new ArgumentLocations("spec.guestCustomization.name", Collections.emptyList());
            return finish(new NotFound(Arrays.asList(msg), data));
        } catch (Throwable t) {
            return finish(t);
        }
        return PHASES.phaseCloneVm();
    }

    public Phase phaseOnGetComputeResourceComplete() {
        try {
            // When the done call returns true the resource pool phase runs next; otherwise that
            // phase is skipped and the flow moves on to customization.
            if (placement.getComputeResourceOrResourcePoolDone()) {
                return PHASES.phaseOnGetResourcePoolComplete();
            }
        } catch (Throwable t) {
            return finish(t);
        }
        return PHASES.phaseOnGetCustomizationSpec();
    }
    public Phase phaseOnGetResourcePoolComplete() {
        try {
            placement.getResourcePoolDone();
        } catch (Throwable t) {
            return finish(t);
        }
        return PHASES.phaseOnGetCustomizationSpec();
    }


    /**
     * Customization is fetched only when a spec with a non-null name is given; a spec without a
     * name is treated as none.
     */
    public Phase phaseOnGetCustomizationSpec() {
        VMTypes.GuestCustomizationSpec spec = vmSpec.getGuestCustomizationSpec();
        if (spec != null && spec.getName() != null) {
            return PHASES.phaseOnGetContent();
        } else {
            return PHASES.phaseCloneVm();
        }
    }

    public Phase phaseCloneVm() {
        logger.debug("Cloning VM ... ");
        CloneSpec cloneSpec = new CloneSpec();
        // The location starts empty and receives a pool, host or datastore only when that field is
        // present in the request; cluster is not set here directly.
        cloneSpec.setLocation(new RelocateSpec());
        cloneSpec.setTemplate(false);

        String name = vmSpec.getName();

        if (placementSpec.getResourcePool() != null) {
            cloneSpec.getLocation().setPool(placement.getResourcePoolRef());
        }
        if (placementSpec.getHost() != null) {
            cloneSpec.getLocation().setHost(placement.getHostRef());
        }
        if (placementSpec.getDatastore() != null) {
            cloneSpec.getLocation().setDatastore(placement.getDatastoreRef());
        }

        // A null powerOn means false; otherwise only Boolean.TRUE powers the clone on.
        if (vmSpec.getPowerOn() != null) {
            cloneSpec.setPowerOn(Boolean.TRUE.equals(vmSpec.getPowerOn()));
        } else {
            cloneSpec.setPowerOn(false);
        }

        if (this.specification != null) {
            cloneSpec.setCustomization(this.specification);
        }

        // Runs before the disk edits, so a key found in both disksToRemove and disksToUpdate fails
        // with InvalidArgument before any key is parsed; exceptions thrown here propagate out of
        // the phase rather than through finish.
        validateCloneSpec(vmSpec);

        if (vmSpec.getDisksToRemove() != null) {
            removeDisks(cloneSpec, vmSpec.getDisksToRemove());
        }

        if (vmSpec.getDisksToUpdate() != null) {
            updateDisks(cloneSpec, vmSpec.getDisksToUpdate());
        }

        logger.trace("Created clone spec");

        Future<ManagedObjectReference> future = new BlockingFuture<>();
        // The clone call delivers a task reference through the future, not the new VM;
        // phaseOnCloneVmTaskComplete then waits on that task.
        source.clone(folderMoref, name, cloneSpec, future);
        registerFuture(CLONE_VM_TASK, future);
        return PHASES.phaseOnCloneVmTaskComplete();
    }

    /**
     * Adds one remove operation per key to the config's device changes, creating the ConfigSpec if
     * absent. Each key must parse as an integer device key: "2000" yields a VirtualDisk with key
     * 2000, while "disk-1" throws NotFound naming that key.
     */
    private void removeDisks(CloneSpec cloneSpec, Set<String> remove) {
        if (cloneSpec.getConfig() == null) {
            cloneSpec.setConfig(new ConfigSpec());
        }

        ConfigSpec config = cloneSpec.getConfig();

        List<VirtualDeviceSpec> deviceSpec;
        if (config.getDeviceChange() == null) {
            deviceSpec = new ArrayList<>();
        } else {
            deviceSpec = Arrays.asList(config.getDeviceChange());
        }

        for (String key : remove) {
            VirtualDeviceSpec spec = new VirtualDeviceSpec();
            VirtualDisk disk = new VirtualDisk();
            spec.setDevice(disk);
            spec.setOperation(VirtualDeviceSpec.Operation.remove);
            try {
                int deviceKey = Integer.parseInt(key);
                disk.setKey(deviceKey);
            } catch (NumberFormatException e) {
                throw VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.not_found", key);
            }
            deviceSpec.add(spec);
        }

        // The combined list is written back as an array and replaces the previous device changes.
        config.setDeviceChange(deviceSpec.toArray(new VirtualDeviceSpec[deviceSpec.size()]));
    }

    /**
     * Appends one disk locator per map entry to the location's disk list, so each listed disk is
     * placed on its own datastore; entries are added in the map's iteration order.
     */
    private void updateDisks(CloneSpec cloneSpec, Map<String, VMTypes.DiskCloneSpec> update) {
        if (cloneSpec.getLocation() == null) {
            cloneSpec.setLocation(new RelocateSpec());
        }
        RelocateSpec relocateSpec = cloneSpec.getLocation();

        List<RelocateSpec.DiskLocator> disks;
        if (relocateSpec.getDisk() == null) {
            disks = new ArrayList<>();
        } else {
            disks = Arrays.asList(relocateSpec.getDisk());
        }

        for (Map.Entry<String,VMTypes.DiskCloneSpec> entry : update.entrySet()) {
            addDisk(disks, entry.getKey(), entry.getValue());
        }

        relocateSpec.setDisk(disks.toArray(new RelocateSpec.DiskLocator[disks.size()]));
    }

    /**
     * Parses the key as the disk id and requires a datastore; either failure throws NotFound, and
     * the datastore case passes an empty argument. The datastore id is converted through
     * vlsiUtil.idToMoid before the reference is built.
     */
    private void addDisk(List<RelocateSpec.DiskLocator> disks, String key, VMTypes.DiskCloneSpec spec) {
        RelocateSpec.DiskLocator diskLocator = new RelocateSpec.DiskLocator();
        try {
            int deviceKey = Integer.parseInt(key);
            diskLocator.setDiskId(deviceKey);
        } catch (NumberFormatException e) {
            throw VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.not_found", key);
        }

        if (spec.getDatastore() == null) {
            throw VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.datastore.not_found", "");
        } else {
            ManagedObjectReference datastoreMoref = IdUtils.createDatastoreMoRef(this.vlsiUtil.idToMoid(spec.getDatastore()), null);
            diskLocator.setDatastore(datastoreMoref);
        }

        disks.add(diskLocator);
    }

    /**
     * Hands the task reference from the clone call to vcTaskMonitor and registers the resulting
     * future for the next phase; a failed clone call is mapped through getVapiErrorForCloneVm.
     */
    public Phase phaseOnCloneVmTaskComplete() {
        try {
            ManagedObjectReference taskMoRef = getFutureResult(CLONE_VM_TASK);
            logger.debug("Task Moref = {}", taskMoRef);

            final java.util.concurrent.Future<ManagedObjectReference> taskFuture = this.vcTaskMonitor.monitorTask(taskMoRef);
            registerFuture(CLONE_VM, taskFuture);
            return PHASES.phaseOnCloneVmComplete();
        } catch (ExecutionException e) {
            return finish(getVapiErrorForCloneVm(e));
        }
    }

    public Phase phaseOnCloneVmComplete() {
        try {
            // The monitored task yields the new VM's reference, and its value string becomes the
            // activity result.
            ManagedObjectReference targetVmMoref = getFutureResult(CLONE_VM);
            return finish(targetVmMoref.getValue());
        } catch (ExecutionException e) {
            return finish(getVapiErrorForCloneVm(e));
        }
    }

    /**
     * Rejects any disk key present in both the remove set and the update map, for example removing
     * "2001" while also updating "2001"; the first conflicting key found is the one reported.
     */
    private void validateDisks(Set<String> remove, Map<String, VMTypes.DiskCloneSpec> update) {
        for (Map.Entry<String,VMTypes.DiskCloneSpec> entry : update.entrySet()) {
            if (remove.contains(entry.getKey())) {
                throw VapiErrorBuilder.build(InvalidArgument.class, "com.vmware.api.vcenter.vm.clone.disk_id_conflict", entry.getKey());
            }
        }
    }

    private void validateCloneSpec(VMTypes.CloneSpec vmSpec) {
        if ((vmSpec.getDisksToRemove() != null) && (vmSpec.getDisksToUpdate() != null)) {
            validateDisks(vmSpec.getDisksToRemove(), vmSpec.getDisksToUpdate());
        }

    }

    /**
     * Maps the cause of a failed clone to a vAPI error. A missing object whose id equals the
     * requested folder, or an InvalidType fault, becomes folder_not_found. Any other missing
     * object becomes not_found with its id, and DuplicateName becomes AlreadyExists with the
     * duplicate name. Other causes are returned unchanged.
     */
    private Throwable getVapiErrorForCloneVm(final ExecutionException exec) {
        Throwable t = exec.getCause();
        if (t instanceof ManagedObjectNotFound) {
            ManagedObjectNotFound e = (ManagedObjectNotFound) t;
            if (e.getObj().getValue().equals(placementSpec.getFolder())) {
                return VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.folder_not_found", this.placementSpec.getFolder());
            } else {
                return VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.not_found", e.getObj().getValue());
            }
        } else if (t instanceof InvalidType) {
            return VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.folder_not_found", this.placementSpec.getFolder());
        } else if (t instanceof DuplicateName) {
            DuplicateName e = (DuplicateName) t;
            return VapiErrorBuilder.build(AlreadyExists.class, "com.vmware.api.vcenter.vm.already_exists", e.getName());
        }
        return t;
    }

}
