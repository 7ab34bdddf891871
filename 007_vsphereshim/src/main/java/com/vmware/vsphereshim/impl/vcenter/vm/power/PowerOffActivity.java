/*
 * Powers off a virtual machine through vCenter and reports success or a vAPI error. phaseBegin
 * starts the asynchronous powerOff call, whose future yields a vCenter task reference.
 * phaseOnPowerOffTaskReturn hands that task to vcTaskMonitor and registers the returned future,
 * and phaseOnPowerOffComplete reads its outcome and finishes. Each later phase reads the future
 * the phase before it registered under a fixed key, and failures from either step go through the
 * same fault-to-error mapping.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.power;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.AlreadyInDesiredState;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VLSILib;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class PowerOffActivity extends SimpleActivity<Void> {

    private Client vlsiClient;
    
    private String vmId;
    
    private static final PowerOffActivity PHASES = Phases.of(PowerOffActivity.class);
    
    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
    
    /**
     * POWER_OFF_VM holds the task reference and MONITOR_POWER_OFF_VM the task's completion;
     * registering and reading must use the same string.
     */
    private static final String POWER_OFF_VM = "powerOffVm";
    private static final String MONITOR_POWER_OFF_VM = "monitorPowerOffVm";
    
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(PowerOffActivity.class);
    
    /**
     * Not set by the constructor; phaseOnPowerOffTaskReturn calls it to follow the power-off task.
     */
    @Autowired
    private VcTaskMonitor vcTaskMonitor;
    
    public PowerOffActivity(Client vlsiClient, String vmId) {
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
    }
    
    @Override
    public Phase phaseBegin() {
        VirtualMachine virtualMachine = VLSILib.createStub(this.vlsiClient, this.vmId, VIRTUAL_MACHINE_MO_TYPE, 
                                                                                                       VirtualMachine.class);
        Future<ManagedObjectReference> f = new BlockingFuture<ManagedObjectReference>();
        logger.debug("Invoking Vim vm.poweroff");
        // The future yields the reference of the vCenter task doing the power-off, which the next
        // phase follows, rather than the power-off outcome itself.
        virtualMachine.powerOff(f);
        registerFuture(POWER_OFF_VM, f);
        return PHASES.phaseOnPowerOffTaskReturn();
    }

    public Phase phaseOnPowerOffTaskReturn() {
        try {
        ManagedObjectReference taskMoRef = (ManagedObjectReference) this.getFutureResult(POWER_OFF_VM);
        // Written as java.util.concurrent.Future because the plain name Future refers to the
        // imported vmomi type in this file.
        java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
        registerFuture(MONITOR_POWER_OFF_VM, taskFuture);
        } catch (ExecutionException e) {
            // A fault from the call itself, such as an unknown VM id, ends the activity here
            // without any task being monitored.
            return finish(this.getVapiErrorForPowerOff(e.getCause()));
        }
        return PHASES.phaseOnPowerOffComplete();
    }
    
    public Phase phaseOnPowerOffComplete() {
        try {
            // Only success or failure of the task matters; its Void result is discarded.
            getFutureResult(MONITOR_POWER_OFF_VM);
        } catch (ExecutionException e) {
            return finish(this.getVapiErrorForPowerOff(e.getCause()));
        }
        logger.debug("PowerOff Complete");
        return finish();
    }

    /**
     * The first instanceof branch that matches decides the result. For example, a TaskInProgress
     * cause becomes ResourceBusy with the VM id, and InvalidPowerState becomes
     * AlreadyInDesiredState. Any other cause, including null, becomes a generic error with no
     * message arguments.
     */
    private Error getVapiErrorForPowerOff(Throwable t) {
        if (t instanceof ManagedObjectNotFound) {
            return ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t, NotFound.class, 
                                                            "com.vmware.api.vcenter.vm.not_found", this.vmId);
        } else if (t instanceof TaskInProgress) {
            return ErrorLib.convertVimToVapiError((TaskInProgress) t, ResourceBusy.class,
                                                            "com.vmware.api.vcenter.vm.power.busy", this.vmId);
        } else if (t instanceof InvalidPowerState) {
            return ErrorLib.convertVimToVapiError((InvalidPowerState) t, AlreadyInDesiredState.class, 
                                                            "com.vmware.api.vcenter.vm.power.already_powered_off");
        } else if (t instanceof NotSupported) {
            return ErrorLib.convertVimToVapiError((NotSupported) t, Unsupported.class, 
                                                            "com.vmware.api.vcenter.vm.power.marked_as_template");
        } else {
            LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.error", 
                                                                                                            new String[0]);
            return new Error(Arrays.asList(msg), null);
        }
    }
}
