/*
 * Reports whether the VMware Tools installer is mounted on one virtual machine by reading the VM's
 * runtime property. phaseBegin requests the RuntimeInfo and registers the future under
 * GET_VM_RUNTIMEINFO. phaseOnGetInfoComplete reads it, copies toolsInstallerMounted into a new
 * InstallerTypes.Info and finishes with that value. A missing VM is reported as NotFound, and any
 * other cause is finished with unchanged.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.tools.installer;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.vm.tools.InstallerTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class InstallerGetActivity extends SimpleActivity<InstallerTypes.Info> {

    private static final InstallerGetActivity PHASES =
            Phases.of(InstallerGetActivity.class);

    /**
     * The key that links the future registered in phaseBegin to the read in
     * phaseOnGetInfoComplete.
     */
    private static final String GET_VM_RUNTIMEINFO = "getVmRuntimeInfo";

    private static final Logger logger =
            LoggerFactory.getLogger(InstallerGetActivity.class);

    private VlsiUtil vlsiUtil;

    private Client vlsiClient;

    private String vmId;

    public InstallerGetActivity() { }

    public InstallerGetActivity(VlsiUtil vlsiUtil,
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

        Future<RuntimeInfo> f = new BlockingFuture<>();
        logger.debug("Invoking Vim VM.runtimeInfo property accesor");
        // Reads only the runtime property rather than the whole VM.
        virtualMachine.getRuntime(f);

        registerFuture(GET_VM_RUNTIMEINFO, f);
        return PHASES.phaseOnGetInfoComplete();
    }

    public Phase phaseOnGetInfoComplete() {
        logger.debug("Vim VM.runtimeInfo phaseOnGetInfoComplete");

        try {
            RuntimeInfo vimRuntimeInfo = getFutureResult(GET_VM_RUNTIMEINFO);
            InstallerTypes.Info info = new InstallerTypes.Info();
            // The only field filled in Info is isConnected, taken directly from the runtime mount
            // flag.
            info.setIsConnected(vimRuntimeInfo.toolsInstallerMounted);
            return finish(info);
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            if (t instanceof ManagedObjectNotFound) {
                return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
                                                             NotFound.class,
                                                             "com.vmware.api.vcenter.vm.not_found",
                                                             vmId));
            } else {
                // Causes other than ManagedObjectNotFound are finished with the raw throwable,
                // untranslated.
                return finish(t);
            }
        }
    }
}
