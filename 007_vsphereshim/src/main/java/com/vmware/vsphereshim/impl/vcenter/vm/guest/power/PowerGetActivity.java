/*
 * Fetches a VM's guest info from vSphere and reports the guest power state as a PowerTypes.Info.
 * phaseBegin creates the VM stub, starts the asynchronous guest property read and registers its
 * future under GET_VM_GUESTINFO. phaseOnGetInfoComplete reads that future, maps the guest state
 * string through PowerHelper's table and copies the state-change flag. A missing VM becomes
 * NotFound; any other fault ends the activity with the raw cause.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.power;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.guest.PowerTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.GuestInfo;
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

/**
 * Get guest power state Activity.
 *
 */
@TransientActivity
public class PowerGetActivity extends SimpleActivity<PowerTypes.Info> {
    private static final PowerGetActivity PHASES = Phases.of(PowerGetActivity.class);

    /**
     * Must match between registerFuture in phaseBegin and getFutureResult in
     * phaseOnGetInfoComplete.
     */
    private static final String GET_VM_GUESTINFO = "getVmGuestInfo";

    private static final Logger logger = LoggerFactory.getLogger(PowerGetActivity.class);

    private VlsiUtil vlsiUtil;
    private Client vlsiClient;
    private String vmId;

    /**
     * With this constructor the fields stay null, and phaseBegin needs them set.
     */
    public PowerGetActivity() {
    }

    public PowerGetActivity(VlsiUtil vlsiUtil, Client vlsiClient,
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

        VirtualMachine virtualMachine = this.vlsiClient.createStub(
                VirtualMachine.class, vmMoref);

        Future<GuestInfo> f = new BlockingFuture<GuestInfo>();

        logger.debug("Invoking Vim VM.guestInfo property accesor");
        virtualMachine.getGuest(f);

        registerFuture(GET_VM_GUESTINFO, f);

        // Names phaseOnGetInfoComplete as the next phase, which reads the future just registered.
        return PHASES.phaseOnGetInfoComplete();
    }

    public Phase phaseOnGetInfoComplete() {
        logger.debug("Vim VM.guestInfo phaseOnGetInfoComplete");

        try {
            GuestInfo vimGuestInfo = getFutureResult(GET_VM_GUESTINFO);

            PowerTypes.Info info = convertVim2VapiInfo(vimGuestInfo);

            return finish(info);
        } catch (ExecutionException e) {
            // Unwraps the remote fault so its type can be checked.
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
     * A guest state that is not in PowerHelper's six-entry table, or a null one, gives a null
     * state; for example "standby" maps to STANDBY and "unknown" maps to UNAVAILABLE.
     */
    private PowerTypes.Info convertVim2VapiInfo(GuestInfo vimGuestInfo) {
        // Lookup the state (running, shutting down, etc)
        PowerTypes.State state = PowerHelper
                .vimGuestState2VapiState.get(vimGuestInfo.guestState);

        logger.debug("state {} translated to {}", vimGuestInfo.guestState,
                state);

        logger.debug("guestStateChangeSupported is {}",
                vimGuestInfo.guestStateChangeSupported);

        // Finally, create the final info
        PowerTypes.Info info = new PowerTypes.Info();
        // The state is set even when the lookup returned null.
        info.setState(state);
        // operationsReady is set only when vSphere reports the flag; otherwise it stays at the
        // Info's default.
        if (vimGuestInfo.guestStateChangeSupported != null) {
            info.setOperationsReady(vimGuestInfo.guestStateChangeSupported);
        }

        return info;
    }
}
