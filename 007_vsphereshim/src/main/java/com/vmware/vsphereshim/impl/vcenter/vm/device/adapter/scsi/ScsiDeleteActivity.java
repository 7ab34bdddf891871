/*
 * Removes one SCSI controller from a VM through a chain of phases: read the VM's current config,
 * find the controller whose id matches adapterId, submit a reconfigure spec that deletes it, then
 * wait for the resulting vCenter task through VcTaskMonitor. Each phase registers a future under a
 * string key, and the next phase reads it back with that same key. Faults are mapped to vAPI
 * errors: ManagedObjectNotFound from getConfig becomes NotFound, InvalidPowerState becomes
 * NotAllowedInCurrentState, and TaskInProgress becomes ResourceBusy. Any other cause is finished
 * unchanged, and success finishes with no value.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.scsi;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIController;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ScsiDeleteActivity extends SimpleActivity<Void> {

    /**
     * Each phase names the next phase to run by returning a call on this handle, such as
     * PHASES.phaseReconfigureVm().
     */
    private static final ScsiDeleteActivity PHASES = Phases.of(ScsiDeleteActivity.class);
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(ScsiDeleteActivity.class);
    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
    /**
     * Each key is registered in one phase and read in the next, so the two sides must use the same
     * constant.
     */
    private static final String GET_CONFIG = "getConfig";
    private static final String RECONFIGURE_VM = "reconfigureVm";
    private static final String MONITOR_RECONFIGURE_VM = "monitorReconfigureVm";

    private Client vlsiClient;
    private String vmId;
    private String adapterId;
    /**
     * Kept in a field because phaseReconfigureVm calls reconfigure on the same stub that
     * phaseBegin created.
     */
    private VirtualMachine virtualMachine;

    @Autowired
    private ScsiHelper scsiHelper;

    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    public ScsiDeleteActivity(Client vlsiClient, String vmId, String adapterId) {
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
        this.adapterId = adapterId;
    }

    /**
     * Create a VmMoRef based on the vm id and submit a getConfig request to vCenter.
     *
     * @return The next phase transition. phaseReconfigureVm()
     */
    @Override
    public Phase phaseBegin() {
        virtualMachine = VlsiUtil.createStub(vlsiClient, vmId,
                VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);

        Future<ConfigInfo> future = new BlockingFuture<>();
        // The config arrives asynchronously through the future, and phaseReconfigureVm reads it
        // under GET_CONFIG.
        virtualMachine.getConfig(future);
        registerFuture(GET_CONFIG, future);

        return PHASES.phaseReconfigureVm();
    }

    /**
     * Find the scsi controller, update the config spec to remove it
     * and then submit a reconfigure VM request to vCenter.
     *
     * @return phaseOnReconfigureVmTaskReturn()
     */
    public Phase phaseReconfigureVm() {
        try {
            // A remote fault surfaces here as an ExecutionException, and its cause is mapped in
            // the catch block below.
            ConfigInfo configInfo = getFutureResult(GET_CONFIG);
            VirtualDevice[] devices = configInfo.getHardware().getDevice();

            VirtualSCSIController controller = scsiHelper
                    .findScsiController(devices, adapterId);
            // When no device matches adapterId, the activity finishes with NotFound naming both
            // the adapter and the VM, and no reconfigure request is sent.
            if (controller == null) {
                return finish(VapiErrorBuilder.build(
                        NotFound.class,
                        "com.vmware.api.vcenter.vm.device.adapter.scsi.not_found",
                        adapterId, vmId));
            }

            Future<ManagedObjectReference> future = new BlockingFuture<>();
            com.vmware.vim.binding.vim.vm.ConfigSpec vimConfigSpec =
                    new com.vmware.vim.binding.vim.vm.ConfigSpec();
            int code = scsiHelper.updateConfigSpecForDeleteScsiController(
                    controller, vimConfigSpec);
            // Any negative code from the helper ends the activity with a generic error before the
            // spec is submitted.
            if (code < 0) {
                return finish(ErrorLib.createError());
            }
            // The future yields only the reference to the reconfigure task, not its completion, so
            // the next two phases wait for the task itself.
            virtualMachine.reconfigure(vimConfigSpec, future);
            registerFuture(RECONFIGURE_VM, future);
            return PHASES.phaseOnReconfigureVmTaskReturn();
        } catch (ExecutionException ex) {
            Throwable t = ex.getCause();
            // Only ManagedObjectNotFound is translated here, into NotFound for vmId.
            if (t instanceof ManagedObjectNotFound) {
                return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
                        NotFound.class,
                        "com.vmware.api.vcenter.vm.not_found", vmId));
            } else {
                return finish(t);
            }
        }
    }

    /**
     * Monitor the reconfigure task via VcTaskMonitor.
     *
     * @return phaseOnReconfigureVmComplete
     */
    public Phase phaseOnReconfigureVmTaskReturn() {
        try {
            ManagedObjectReference taskRef = getFutureResult(RECONFIGURE_VM);
            // The monitor's future completes when the task ends, and a failed task is raised as an
            // ExecutionException in phaseOnReconfigureVmComplete.
            java.util.concurrent.Future<Void> future = vcTaskMonitor.monitorTask(taskRef);
            registerFuture(MONITOR_RECONFIGURE_VM, future);

            return PHASES.phaseOnReconfigureVmComplete();
        } catch (ExecutionException e) {
            // A failure to submit and a failure of the task itself both go through the same fault
            // mapping.
            return finish(getVapiErrorForReconfigureVm(e.getCause()));
        }
    }

    public Phase phaseOnReconfigureVmComplete() {
        try {
            // The return value of the underlying task is null.
            getFutureResult(MONITOR_RECONFIGURE_VM);
        } catch (ExecutionException e) {
            return finish(getVapiErrorForReconfigureVm(e.getCause()));
        }
        // Reached only when the monitored task succeeded, and finishes the Void activity with no
        // result.
        return finish();
    }

    private Throwable getVapiErrorForReconfigureVm(Throwable t) {
        // For example, a reconfigure on a powered-on VM that fails with InvalidPowerState is
        // reported as NotAllowedInCurrentState with the cannot_update_with_powered_on_vm message.
        if (t instanceof InvalidPowerState) {
            return ErrorLib.convertVimToVapiError((InvalidPowerState) t,
                    NotAllowedInCurrentState.class,
                    "com.vmware.api.vcenter.vm.device.adapter.scsi.cannot_update_with_powered_on_vm");
        } else if (t instanceof TaskInProgress) {
            // Another task running on the VM is reported as ResourceBusy for vmId.
            return ErrorLib.convertVimToVapiError((TaskInProgress) t,
                    ResourceBusy.class,
                    "com.vmware.api.vcenter.vm.power.busy", vmId);
        } else {
            return t;
        }
    }
}
