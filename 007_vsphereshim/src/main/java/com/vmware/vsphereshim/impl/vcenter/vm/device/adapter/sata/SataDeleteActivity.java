/*
 * Removes a SATA controller, identified by adapter id, from a virtual machine and finishes with no
 * value. phaseBegin starts the config fetch. phaseReconfigureVm locates the controller among the
 * VM's devices and submits a reconfigure whose spec SataHelper fills. phaseOnReconfigureVm runs
 * twice: first to start monitoring the returned task, then to read its outcome. Futures pass
 * between phases under string keys, the VirtualMachine stub is kept in a field for the reconfigure
 * step, and vSphere faults are mapped to vAPI errors such as NotFound, NotAllowedInCurrentState
 * and ResourceBusy.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.sata;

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
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualSATAController;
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

/**
 * Support class for SATA delete method
 */
@TransientActivity
public class SataDeleteActivity extends SimpleActivity<Void> {
    private static final SataDeleteActivity PHASES = Phases
            .of(SataDeleteActivity.class);
    private static final LocalizableMessageFactory messageFactory = MessageLib
            .getMessageFactory();
    private static final Logger logger = LoggerFactory
            .getLogger(SataDeleteActivity.class);

    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
    /**
     * Future keys linking each phase that starts a call to the phase that reads its result.
     */
    private static final String GET_CONFIG = "getConfig";
    private static final String RECONFIGURE_VM = "reconfigureVm";
    private static final String MONITOR_RECONFIGURE_VM = "monitorReconfigureVm";

    private Client vlsiClient;
    private String vmId;
    private String adapterId;

    /**
     * Set in phaseBegin and reused by phaseReconfigureVm to submit the change.
     */
    private VirtualMachine virtualMachine;

    @Autowired
    private SataHelper sataHelper;

    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    public SataDeleteActivity(Client vlsiClient, String vmId, String adapterId) {
        super(VapiUtil.newHandle(), vmId);

        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
        this.adapterId = adapterId;
    }

    /**
     * Creates the stub and starts the config fetch that phaseReconfigureVm reads under GET_CONFIG.
     */
    public Phase phaseBegin() {
        this.virtualMachine = VlsiUtil.createStub(this.vlsiClient, this.vmId,
                VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);

        Future<ConfigInfo> configFuture = new BlockingFuture<>();
        virtualMachine.getConfig(configFuture);
        registerFuture(GET_CONFIG, configFuture);

        return PHASES.phaseReconfigureVm();
    }

    public Phase phaseReconfigureVm() {
        try {
            ConfigInfo configInfo = getFutureResult(GET_CONFIG);
            VirtualDevice[] devices = configInfo.getHardware().getDevice();

            // Find SATA controller
            VirtualSATAController controller = sataHelper
                    .findSataController(devices, adapterId);
            // An adapter id that matches no SATA controller in the current config ends with
            // NotFound naming both the adapter and the VM.
            if (controller == null) {
                return finish(VapiErrorBuilder
                        .build(NotFound.class,
                                "com.vmware.api.vcenter.vm.device.adapter.sata.not_found",
                                adapterId, vmId));
            }

            Future<ManagedObjectReference> reconfigureFuture = new BlockingFuture<>();
            ConfigSpec vimConfigSpec = new ConfigSpec();

            // Any negative code from the helper ends with a generic error; zero or above submits
            // the reconfigure.
            int errorCode = sataHelper.updateConfigSpecForDeleteSataController(
                    controller, vimConfigSpec);
            if (errorCode < 0) {
                return finish(ErrorLib.createError());
            }

            virtualMachine.reconfigure(vimConfigSpec, reconfigureFuture);

            registerFuture(RECONFIGURE_VM, reconfigureFuture);

            return PHASES.phaseOnReconfigureVm(true);
        } catch (ExecutionException e) {
            // A failed config read with a ManagedObjectNotFound cause maps to NotFound for the VM;
            // other causes end the activity unchanged.
            Throwable t = e.getCause();

            if (t instanceof ManagedObjectNotFound) {
                return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
                        NotFound.class, "com.vmware.api.vcenter.vm.not_found", vmId));
            } else {
                return finish(t);
            }
        }
    }

    /**
     * Called first with true to turn the reconfigure result into a monitored task, then through
     * PHASES with false to read the monitor's result. A successful task finishes with no value,
     * since the activity's result type is Void.
     */
    public Phase phaseOnReconfigureVm(boolean monitorTask) {
        try{
            if (monitorTask) {
                // Get the ManagedObjectReference from reconfigureVm
                ManagedObjectReference taskMoRef = getFutureResult(RECONFIGURE_VM);
                java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor
                        .monitorTask(taskMoRef);
                registerFuture(MONITOR_RECONFIGURE_VM, taskFuture);

                return PHASES.phaseOnReconfigureVm(false);
            } else {
                // Wait for the task to finish
                getFutureResult(MONITOR_RECONFIGURE_VM);
                return finish();
            }
        } catch(ExecutionException e) {
            // Errors from the reconfigure call or the monitored task are unwrapped before mapping.
            return finish(getVapiErrorForReconfigureVm(e.getCause()));
        }
    }

    /**
     * InvalidPowerState becomes NotAllowedInCurrentState with the powered-on message,
     * TaskInProgress becomes ResourceBusy with the power.busy message, and other causes pass
     * through. The create activity maps only TaskInProgress.
     */
    private Throwable getVapiErrorForReconfigureVm(Throwable t) {
        if (t instanceof InvalidPowerState) {
            return ErrorLib.convertVimToVapiError((InvalidPowerState) t,
                    NotAllowedInCurrentState.class,
                    "com.vmware.api.vcenter.vm.device.adapter.sata.cannot_update_with_powered_on_vm");
        } else if (t instanceof TaskInProgress) {
            return ErrorLib.convertVimToVapiError((TaskInProgress) t,
                    ResourceBusy.class, "com.vmware.api.vcenter.vm.power.busy", vmId);
        } else {
            return t;
        }
    }
}
