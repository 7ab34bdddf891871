/*
 * Powers on a virtual machine through vCenter, using the same three-phase shape as
 * PowerOffActivity. phaseBegin starts the asynchronous powerOn call; the next phase takes the
 * returned task reference and registers vcTaskMonitor's future for it; the last reads that future
 * and finishes with success or a vAPI error. State passes between phases only through the futures
 * registered under POWER_ON_VM and MONITOR_POWER_ON_VM, plus the VM id kept for error messages.
 * Power-on faults are mapped to more kinds of vAPI error than power-off faults.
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
import com.vmware.vapi.std.errors.ResourceInUse;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.DisallowedOperationOnFailoverHost;
import com.vmware.vim.binding.vim.fault.FeatureRequirementsNotMet;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InsufficientResourcesFault;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.VmConfigFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotEnoughLicenses;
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
public class PowerOnActivity extends SimpleActivity<Void> {

    /**
     * Names the phase each phase method hands on to; it is shared by every instance of this
     * activity.
     */
    private static final PowerOnActivity PHASES = Phases.of(PowerOnActivity.class);
    
    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
    
    /**
     * Each key pairs one registerFuture with the getFutureResult in the following phase and must
     * match on both sides.
     */
    private static final String POWER_ON_VM = "powerOnVm";
    private static final String MONITOR_POWER_ON_VM = "monitorPowerOnVm";
    
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(PowerOnActivity.class);
    
    private Client vlsiClient;
    private String vmId;
    
    /**
     * Not set by the constructor; phaseOnPowerOnTaskReturn calls it to follow the power-on task.
     */
    @Autowired
    private VcTaskMonitor vcTaskMonitor;
    
    public PowerOnActivity(Client vlsiClient, String vmId) {
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
    }
    
    @Override
    public Phase phaseBegin() {
        final VirtualMachine virtualMachine = VLSILib.createStub(this.vlsiClient, this.vmId, VIRTUAL_MACHINE_MO_TYPE, 
                                                                                                       VirtualMachine.class);
        final Future<ManagedObjectReference> f = new BlockingFuture<ManagedObjectReference>();
        logger.debug("Invoking Vim vm.poweron");
        // Unlike powerOff, powerOn takes an argument before the future; null is passed for it, and
        // the future receives the power-on task's reference.
        virtualMachine.powerOn(null, f);
        registerFuture(POWER_ON_VM, f);
        return PHASES.phaseOnPowerOnTaskReturn();
    }
    
    public Phase phaseOnPowerOnTaskReturn() {
        try {
            final ManagedObjectReference taskMoRef = (ManagedObjectReference) this.getFutureResult(POWER_ON_VM);
            // Written as java.util.concurrent.Future because the plain name Future is the imported
            // vmomi type.
            final java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
            registerFuture(MONITOR_POWER_ON_VM, taskFuture);
        } catch (ExecutionException e) {
            // Reached when vCenter rejects the call before any task exists, for example for an
            // unknown VM id; the fault is mapped without monitoring anything.
            final Throwable t = e.getCause();
            return finish(this.getVapiErrorForPowerOn(t));            
        }
        return PHASES.phaseOnPowerOnComplete();
    }
    
    public Phase phaseOnPowerOnComplete() {
        try {
            getFutureResult(MONITOR_POWER_ON_VM);
        } catch (ExecutionException e) {
            // A task that started but then failed surfaces here and goes through the same mapping
            // as an immediate rejection.
            final Throwable t = e.getCause();
            return finish(this.getVapiErrorForPowerOn(t));
        }
        return finish();
    }

    /**
     * Checks the cause against each fault type in turn, and the first match decides the vAPI
     * error. If a listed fault class extends one listed later, reordering the branches changes the
     * result. For example, an InsufficientResourcesFault cause becomes UnableToAllocateResource,
     * while a null or unlisted cause falls through to a generic error with no message arguments.
     */
    private Error getVapiErrorForPowerOn(Throwable t) {
        if (t instanceof ManagedObjectNotFound) {
            // Only the not-found and busy branches pass the VM id along with their message key.
            return ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t, NotFound.class,
                                                            "com.vmware.api.vcenter.vm.not_found", this.vmId);
        } else if (t instanceof TaskInProgress) {
            return ErrorLib.convertVimToVapiError((TaskInProgress) t, ResourceBusy.class,
                                                            "com.vmware.api.vcenter.vm.power.busy", this.vmId);
        } else if (t instanceof InvalidPowerState) {
            return ErrorLib.convertVimToVapiError((InvalidPowerState) t, AlreadyInDesiredState.class,
                                                            "com.vmware.api.vcenter.vm.power.already_powered_on");
        } else if (t instanceof InsufficientResourcesFault) {
            return ErrorLib.convertVimToVapiError((InsufficientResourcesFault) t, UnableToAllocateResource.class,
                                                            "com.vmware.api.vcenter.vm.power.resource_policy_violated");
        } else if (t instanceof FeatureRequirementsNotMet) {
            return ErrorLib.convertVimToVapiError((FeatureRequirementsNotMet) t, Unsupported.class,
                                                            "com.vmware.api.vcenter.vm.power.marked_as_template");
        } else if (t instanceof VmConfigFault) {
            // VmConfigFault and FileFault both become ResourceInaccessible, but under different
            // message keys.
            return ErrorLib.convertVimToVapiError((VmConfigFault) t, ResourceInaccessible.class,
                                                            "com.vmware.api.vcenter.vm.power.resource_inaccessible");
        } else if (t instanceof FileFault) {
            return ErrorLib.convertVimToVapiError((FileFault) t, ResourceInaccessible.class,
                                                            "com.vmware.api.vcenter.vm.power.config_file_inaccessible");
        } else if (t instanceof DisallowedOperationOnFailoverHost) {
            return ErrorLib.convertVimToVapiError((DisallowedOperationOnFailoverHost) t, ResourceInUse.class,
                                                            "com.vmware.api.vcenter.vm.power.failover_host");
        } else if (t instanceof NotEnoughLicenses) {
            // Shares UnableToAllocateResource with the insufficient-resources branch but uses its
            // own message key.
            return ErrorLib.convertVimToVapiError((NotEnoughLicenses) t, UnableToAllocateResource.class,
                                                            "com.vmware.api.vcenter.vm.power.not_enough_licenses");
        } else if (t instanceof NotSupported) {
            return ErrorLib.convertVimToVapiError((NotSupported) t, Unsupported.class,
                                                            "com.vmware.api.vcenter.vm.power.marked_as_template");
        } else {
            final LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.error", 
                                                                                                            new String[0]);
            return new Error(Arrays.asList(msg), null);
        }
       
    }
}
