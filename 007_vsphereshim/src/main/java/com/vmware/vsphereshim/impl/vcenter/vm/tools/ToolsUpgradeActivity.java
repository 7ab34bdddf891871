/*
 * Starts a VMware Tools upgrade on one virtual machine and waits for the vCenter task it creates,
 * ending with no value on success or a vAPI error on failure. phaseBegin calls upgradeTools and
 * registers its future under UPGRADE_TOOLS. phaseOnUpgradeToolsTaskReturn reads the task reference
 * from that future and registers a task-monitor future under MONITOR_TASK.
 * phaseOnUpgradeToolsComplete reads that second future and finishes. The phases must run in this
 * order because each one reads the future the previous one registered, and faults from either
 * stage are translated by getVapiErrorForUpgradeTools.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.tools;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.AlreadyInDesiredState;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.ToolsUnavailable;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ToolsUpgradeActivity extends SimpleActivity<Void> {

    /**
     * Used only to name the next phase that each phase method returns.
     */
    private static final ToolsUpgradeActivity PHASES =
            Phases.of(ToolsUpgradeActivity.class);

    /**
     * Keys shared by registerFuture and getFutureResult; the phase that registers a future and the
     * phase that reads it must use the same key.
     */
    private static final String UPGRADE_TOOLS = "upgradeTools";
    private static final String MONITOR_TASK  = "monitorTask";

    private static final LocalizableMessageFactory messageFactory =
            MessageLib.getMessageFactory();

    private static final Logger logger =
            LoggerFactory.getLogger(ToolsUpgradeActivity.class);

    private VlsiUtil vlsiUtil;

    private Client vlsiClient;

    private String vmId;

    /**
     * Not set by either constructor, so it stays null until field injection fills it, and
     * phaseOnUpgradeToolsTaskReturn needs it.
     */
    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    /**
     * Passed unchanged to upgradeTools as its first argument.
     */
    private String cmdlineArgs;

    public ToolsUpgradeActivity() { }

    public ToolsUpgradeActivity(VlsiUtil vlsiUtil,
                                Client vlsiClient,
                                ExecutionContext execCtx,
                                String vmId,
                                String cmdlineArgs) {
        // Each activity gets a newly generated entity id; the handle is taken from the caller's
        // execution context.
        super(VapiUtil.getHandle(execCtx), VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
        this.cmdlineArgs = cmdlineArgs;
    }

    public Phase phaseBegin() {

        // The API-level vmId is first converted to a managed object id and then wrapped in a
        // VirtualMachine reference, with null as the second argument.
        ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vlsiUtil.idToMoid(vmId), null);
        VirtualMachine virtualMachine =
                (VirtualMachine) vlsiClient.createStub(VirtualMachine.class, vmMoref);

        // The future yields the reference of the vCenter task that runs the upgrade, not the
        // upgrade's outcome.
        Future<ManagedObjectReference> f = new BlockingFuture<>();
        virtualMachine.upgradeTools(cmdlineArgs, f);

        registerFuture(UPGRADE_TOOLS, f);
        return PHASES.phaseOnUpgradeToolsTaskReturn();
    }

    public Phase phaseOnUpgradeToolsTaskReturn() {
        try {
            // A fault raised by the upgradeTools call arrives here as the cause of the
            // ExecutionException.
            ManagedObjectReference taskMoRef = getFutureResult(UPGRADE_TOOLS);
            // The upgrade succeeds or fails only when this task ends, so this phase merely starts
            // watching it and leaves the outcome to the next phase.
            java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
            registerFuture(MONITOR_TASK, taskFuture);

        } catch (ExecutionException e) {
            return finish(getVapiErrorForUpgradeTools(e.getCause()));
        }

        return PHASES.phaseOnUpgradeToolsComplete();
    }

    public Phase phaseOnUpgradeToolsComplete() {
        try {
            // The Void result is discarded; only a thrown fault changes the outcome.
            getFutureResult(MONITOR_TASK);
        } catch (ExecutionException e) {
            return finish(getVapiErrorForUpgradeTools(e.getCause()));
        }

        return finish();
    }

    /**
     * Checks the cause against each fault type in turn and returns on the first match. For
     * example, TaskInProgress becomes AlreadyInDesiredState, while InvalidState and
     * ToolsUnavailable both become NotAllowedInCurrentState. ManagedObjectNotFound becomes
     * NotFound with the vm not_found message for vmId.
     */
    private com.vmware.vapi.std.errors.Error getVapiErrorForUpgradeTools(Throwable t) {

        if (t instanceof ManagedObjectNotFound) {
            return ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
                                                  NotFound.class,
                                                  "com.vmware.api.vcenter.vm.not_found",
                                                  vmId);

        } else if (t instanceof TaskInProgress) {
            return ErrorLib.convertVimToVapiError((TaskInProgress)t,
                                                  AlreadyInDesiredState.class);

        } else if (t instanceof InvalidState) {
            return ErrorLib.convertVimToVapiError((InvalidState)t,
                                                  NotAllowedInCurrentState.class);

        } else if (t instanceof ToolsUnavailable) {
            return ErrorLib.convertVimToVapiError((ToolsUnavailable)t,
                                                  NotAllowedInCurrentState.class);

        } else if (t instanceof NotAuthenticated) {
            return ErrorLib.createUnauthenticated();

        } else {
            // Any fault not matched above becomes a plain Error carrying one generic message and
            // null data.
            LocalizableMessage msg =
                    messageFactory.getLocalizableMessage("com.vmware.api.vcenter.error");
            return new com.vmware.vapi.std.errors.Error(Arrays.asList(msg), null);
        }
    }
}
