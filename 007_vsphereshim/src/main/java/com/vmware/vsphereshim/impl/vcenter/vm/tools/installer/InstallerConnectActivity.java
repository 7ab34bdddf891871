/*
 * Mounts the VMware Tools installer on one virtual machine and reports completion or a translated
 * vAPI error. phaseBegin builds a VirtualMachine stub from vmId, calls mountToolsInstaller and
 * registers the future under MOUNT_TOOLS_INSTALLER_VM. phaseOnTaskComplete then reads that future.
 * A fault is passed on as the whole ExecutionException, which getVapiErrorForMountTools unwraps to
 * its cause before mapping it.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.tools.installer;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.VmToolsUpgradeFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphereshim.impl.vcenter.vm.tools.ToolsHelper;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class InstallerConnectActivity extends SimpleActivity<Void> {

    private static final InstallerConnectActivity PHASES =
            Phases.of(InstallerConnectActivity.class);

    /**
     * The key under which phaseBegin registers the future and phaseOnTaskComplete reads it back.
     */
    private static final String MOUNT_TOOLS_INSTALLER_VM = "mountToolsInstallerVm";

    private static final LocalizableMessageFactory messageFactory =
            com.vmware.vsphereshim.lib.MessageLib.getMessageFactory();

    private static final Logger logger =
            LoggerFactory.getLogger(InstallerConnectActivity.class);

    private VlsiUtil vlsiUtil;

    private Client vlsiClient;

    private String vmId;

    public InstallerConnectActivity() { }

    public InstallerConnectActivity(VlsiUtil vlsiUtil,
                                    Client vlsiClient,
                                    ExecutionContext execCtx,
                                    String vmId) {
        super(com.vmware.vcenter.common.util.VapiUtil.getHandle(execCtx),
              com.vmware.vcenter.common.util.VapiUtil.newEntityId());
        this.vlsiUtil = vlsiUtil;
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
    }

    public Phase phaseBegin() {
        // vmId is converted to a managed object id before it is wrapped in a VirtualMachine
        // reference.
        ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vlsiUtil.idToMoid(vmId), null);
        VirtualMachine virtualMachine =
            (VirtualMachine) vlsiClient.createStub(VirtualMachine.class, vmMoref);

        logger.debug("Invoking mountToolsInstaller");
        // The future carries no value; it only signals whether the mount finished or failed.
        Future<Void> f = new BlockingFuture<>();
        virtualMachine.mountToolsInstaller(f);

        registerFuture(MOUNT_TOOLS_INSTALLER_VM, f);
        return PHASES.phaseOnTaskComplete();
    }

    public Phase phaseOnTaskComplete() {
        try {
            getFutureResult(MOUNT_TOOLS_INSTALLER_VM);
        } catch (ExecutionException e) {
            // Unlike the other installer activities, this one passes the ExecutionException itself
            // rather than its cause.
            return finish(getVapiErrorForMountTools(e));
        }

        return finish();
    }

    /**
     * Unwraps the cause and maps it by its type, with the first match winning.
     * ManagedObjectNotFound becomes NotFound for vmId, InvalidState becomes
     * NotAllowedInCurrentState, and NotAuthenticated becomes an unauthenticated error. A
     * VmToolsUpgradeFault and any unmatched cause both go through
     * ToolsHelper.VimFaultTovApiErrorWithStack.
     */
    private com.vmware.vapi.std.errors.Error getVapiErrorForMountTools(Exception e) {
        Throwable t = e.getCause();
        logger.debug("Translating fault {}", t);

        if (t instanceof ManagedObjectNotFound) {
            return ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
                                                  NotFound.class,
                                                  "com.vmware.api.vcenter.vm.not_found",
                                                  vmId);

        } else if (t instanceof VmToolsUpgradeFault) {
            return ToolsHelper.VimFaultTovApiErrorWithStack(t);

        } else if (t instanceof InvalidState) {
            return ErrorLib.convertVimToVapiError((InvalidState)t,
                                                   NotAllowedInCurrentState.class);
        } else if (t instanceof NotAuthenticated) {
            return ErrorLib.createUnauthenticated();
        } else {
            return ToolsHelper.VimFaultTovApiErrorWithStack(t);
        }
    }
}
