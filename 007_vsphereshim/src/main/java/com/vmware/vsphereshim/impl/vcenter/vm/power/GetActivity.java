/*
 * Reads a virtual machine's power state from vCenter in two phases. phaseBegin starts an
 * asynchronous read of the VM's runtime info and registers its future under a key.
 * phaseOnGetInfoComplete reads that result, converts it into a vAPI power Info or an error, and
 * finishes the activity. The Vim power state is translated through PowerHelper's lookup map, and
 * the key VM_GET_RUNTIME must be the same when the future is registered and when it is read.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.power;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.PowerTypes.Info;
import com.vmware.vcenter.vm.PowerTypes.State;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VLSILib;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class GetActivity extends SimpleActivity<Info> {
    
    private Client vlsiClient;
    private String vmId;
    
    /**
     * Used to name the phase each phase method hands on to, rather than running that phase's logic
     * inline; it is shared by every instance of this activity.
     */
    private static final GetActivity PHASES = Phases.of(GetActivity.class);
    
    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
    /**
     * Pairs registerFuture in phaseBegin with getFutureResult in phaseOnGetInfoComplete; both must
     * use this same string.
     */
    private static final String VM_GET_RUNTIME = "vmGetRuntime";
    
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(GetActivity.class);
    
    public GetActivity(Client vlsiClient, String vmId) {
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
    }
    
    @Override
    public Phase phaseBegin() {
        VirtualMachine virtualMachine = VLSILib.createStub(this.vlsiClient, this.vmId, VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);
        Future<RuntimeInfo> f = new BlockingFuture<RuntimeInfo>();
        logger.debug("Invoking Vim VM.runtime property accesor");
        virtualMachine.getRuntime(f);
        // The runtime read only starts here; its outcome is picked up in the returned phase, so
        // this method reads no result.
        registerFuture(VM_GET_RUNTIME, f);
        return PHASES.phaseOnGetInfoComplete();
    }
    
    public Phase phaseOnGetInfoComplete() {
        try {
            RuntimeInfo vimRuntimeInfo = (RuntimeInfo) this.getFutureResult(VM_GET_RUNTIME);
            Info info = convertVim2VapiInfo(vimRuntimeInfo);
            return finish(info);
        } catch (ExecutionException e) {
            // A failed read arrives wrapped in ExecutionException and only its cause is inspected.
            // A missing VM becomes NotFound carrying the VM id, while any other cause collapses to
            // a generic error with no message arguments, dropping the original fault's details.
            Throwable t = e.getCause();
            if (t instanceof ManagedObjectNotFound) {
                return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t, NotFound.class, 
                                                                    "com.vmware.api.vcenter.vm.not_found", this.vmId));
            }
            final LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.error", 
                                                                                                            new String[0]);
            return finish(new Error(Arrays.asList(msg), null));
        }
    }
    
    
    private Info convertVim2VapiInfo(RuntimeInfo vimRuntimeInfo) {
        // Maps the Vim power state to its vAPI state, for example poweredOff becomes POWERED_OFF.
        Info info = new Info.Builder(PowerHelper.vimPowerState2VapiState.get(vimRuntimeInfo.powerState)).build();
        // cleanPowerOff is set only for a powered-off VM and stays unset for POWERED_ON or
        // SUSPENDED; when vCenter reports no value, it defaults to true.
        if(info.getState() == State.POWERED_OFF) {
            if(vimRuntimeInfo.cleanPowerOff != null) {
                info.setCleanPowerOff(vimRuntimeInfo.cleanPowerOff);
            } else {
                info.setCleanPowerOff(true);
            }
        }
        return info;
    }

}
