/*
 * Unmounts the VMware Tools installer from one virtual machine and reports completion or a
 * translated vAPI error. phaseBegin builds a VirtualMachine stub from vmId, calls
 * unmountToolsInstaller and registers the future under UNMOUNT_TOOLS_INSTALLER_VM.
 * phaseOnTaskComplete reads that future, unwraps the ExecutionException cause and hands it to
 * getVapiErrorForUnmountTools.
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
public class InstallerDisconnectActivity extends SimpleActivity<Void> {

    private static final InstallerDisconnectActivity PHASES =
            Phases.of(InstallerDisconnectActivity.class);

    /**
     * The key shared by phaseBegin, which registers the future, and phaseOnTaskComplete, which
     * reads it.
     */
    private static final String UNMOUNT_TOOLS_INSTALLER_VM = "unmountToolsInstallerVm";

    private static final LocalizableMessageFactory messageFactory =
            com.vmware.vsphereshim.lib.MessageLib.getMessageFactory();

    private static final Logger logger =
            LoggerFactory.getLogger(InstallerDisconnectActivity.class);

    private VlsiUtil vlsiUtil;

    private Client vlsiClient;

    private String vmId;

    public InstallerDisconnectActivity() { }

    public InstallerDisconnectActivity(VlsiUtil vlsiUtil,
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
        // vmId is turned into a managed object id and then into a VirtualMachine reference, with
        // null as the second argument.
        ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vlsiUtil.idToMoid(vmId), null);
        VirtualMachine virtualMachine =
            (VirtualMachine) vlsiClient.createStub(VirtualMachine.class, vmMoref);

        logger.debug("Invoking unmountToolsInstaller");
        // A value-less future: completing it means the unmount finished, and failing it carries
        // the fault.
        Future<Void> f = new BlockingFuture<>();
        virtualMachine.unmountToolsInstaller(f);

        registerFuture(UNMOUNT_TOOLS_INSTALLER_VM, f);
        return PHASES.phaseOnTaskComplete();
    }

    public Phase phaseOnTaskComplete() {
        try {
            // The Void result is ignored; only an ExecutionException changes the outcome.
            getFutureResult(UNMOUNT_TOOLS_INSTALLER_VM);
        } catch (ExecutionException e) {
            return finish(getVapiErrorForUnmountTools(e.getCause()));
        }

        return finish();
    }

    /**
     * Maps the fault by its type, with the first match winning. ManagedObjectNotFound becomes
     * NotFound with the vm not_found message for vmId, InvalidState becomes
     * NotAllowedInCurrentState, and NotAuthenticated becomes an unauthenticated error. Every other
     * cause is converted by ToolsHelper.VimFaultTovApiErrorWithStack.
     */
    private com.vmware.vapi.std.errors.Error getVapiErrorForUnmountTools(Throwable t) {
        logger.debug("Translating fault {}", t);

        if (t instanceof ManagedObjectNotFound) {
            return ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
                                                  NotFound.class,
                                                  "com.vmware.api.vcenter.vm.not_found",
                                                  vmId);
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
