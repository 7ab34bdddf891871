/*
 * Asks vSphere to reboot a VM's guest OS and reports either success with no value or a vapi error.
 * phaseBegin builds the VM stub, starts the asynchronous rebootGuest call and registers its future
 * under REBOOT_VM. phaseOnRebootComplete waits for that future. On a fault it maps the cause
 * through getVapiErrorForReboot, which picks a vapi error type for each vSphere fault type and
 * falls back to a generic error.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.power;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.ToolsUnavailable;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reboot VM Activity.
 *
 */
@TransientActivity
public class PowerRebootActivity extends SimpleActivity<Void> {
    private static final PowerRebootActivity PHASES = Phases
            .of(PowerRebootActivity.class);

    /**
     * The same key must be used by registerFuture and getFutureResult.
     */
    private static final String REBOOT_VM = "rebootVm";

    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory
            .getLogger(PowerRebootActivity.class);

    private VlsiUtil vlsiUtil;
    private Client vlsiClient;
    private String vmId;

    /**
     * With this constructor the fields stay null, and phaseBegin needs them.
     */
    public PowerRebootActivity() {
    }

    public PowerRebootActivity(VlsiUtil vlsiUtil, Client vlsiClient,
                               ExecutionContext executionContext, String vmId) {
        super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
    }

    @Override
    public Phase phaseBegin() {
        ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vlsiUtil
                .idToMoid(vmId), null);

        VirtualMachine virtualMachine = vlsiClient.createStub(
                VirtualMachine.class, vmMoref);

        // Reboot
        Future<Void> f = new BlockingFuture<Void>();
        logger.debug("Invoking Vim vm.rebootGuest");

        virtualMachine.rebootGuest(f);

        registerFuture(REBOOT_VM, f);
        // Names phaseOnRebootComplete as the next phase to run.
        return PHASES.phaseOnRebootComplete();
    }

    public Phase phaseOnRebootComplete() {
        try {
            logger.debug("getting result for Vim vm.rebootGuest");
            // The returned value is ignored; only a thrown ExecutionException matters here.
            getFutureResult(REBOOT_VM);
        } catch (ExecutionException e) {
            // The fault is logged at debug level before conversion, since the generic fallback
            // drops it.
            logger.debug("fault for Vim vm.rebootGuest {}", e.getCause());
            return finish(getVapiErrorForReboot(e.getCause()));
        }

        // Reached only when the reboot future produced no fault.
        logger.debug("Reboot Complete");
        // Called methods complete successfully
        return finish();
    }

    /**
     * Maps the unwrapped fault by its type, checked in this order. A missing VM becomes NotFound,
     * a task in progress becomes ResourceBusy, tools unavailable becomes ServiceUnavailable, an
     * invalid power state becomes NotAllowedInCurrentState and NotSupported becomes Unsupported,
     * each with a message key and the VM id. NotAuthenticated becomes an unauthenticated error,
     * and anything else, including null, becomes a generic Error.
     */
    private com.vmware.vapi.std.errors.Error getVapiErrorForReboot(Throwable t) {
        if (t instanceof ManagedObjectNotFound) {
            return ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t, NotFound.class,
                    "com.vmware.api.vcenter.vm.not_found", vmId);
        } else if (t instanceof TaskInProgress) {
            return ErrorLib.convertVimToVapiError((TaskInProgress) t, ResourceBusy.class,
                    "com.vmware.api.vcenter.vm.guest.power.busy", vmId);
        } else if (t instanceof ToolsUnavailable) {
            return ErrorLib.convertVimToVapiError((ToolsUnavailable) t, ServiceUnavailable.class,
                    "com.vmware.api.vcenter.vm.guest.power.tools_not_running", vmId);
        } else if (t instanceof InvalidPowerState) {
            return ErrorLib.convertVimToVapiError((InvalidPowerState) t,
                    NotAllowedInCurrentState.class, "com.vmware.api.vcenter.vm.guest.power.not_running", vmId);
        } else if (t instanceof NotSupported) {
            return ErrorLib.convertVimToVapiError((NotSupported) t, Unsupported.class,
                    "com.vmware.api.vcenter.vm.guest.power.unsupported", vmId);
        } else if  (t instanceof NotAuthenticated) {
            // This error is built without the fault or the VM id.
            return ErrorLib.createUnauthenticated();
        } else {
            // generic error
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                    "com.vmware.api.vcenter.error", new String[] {});
            // The generic message takes no arguments and the error carries no data, so the
            // original fault is not passed on to the caller.
            return new com.vmware.vapi.std.errors.Error(Arrays
                    .asList(new LocalizableMessage[] { msg }), null);
        }
    }
}
