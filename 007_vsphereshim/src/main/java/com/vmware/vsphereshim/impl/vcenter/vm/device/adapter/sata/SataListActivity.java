/*
 * Lists a VM's SATA controllers in two phases. phaseBegin builds a VirtualMachine stub, starts
 * getConfig into a future and registers it under GET_CONFIG. phaseOnGetConfig reads that result
 * and finishes with the summaries produced by SataHelper. The phases depend on this order because
 * the second reads the future registered by the first under the same key. A missing VM becomes a
 * vAPI NotFound error that carries vmId; any other failure finishes with the original cause.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.sata;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class SataListActivity extends SimpleActivity<List<SataTypes.Summary>> {
    /**
     * Proxy from Phases.of. Calling phaseOnGetConfig on it inside phaseBegin returns the Phase
     * that names the next step.
     */
    private static final SataListActivity PHASES =
        Phases.of(SataListActivity.class);

    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
    /**
     * Shared key that links the future registered in phaseBegin to its lookup in phaseOnGetConfig.
     */
    private static final String GET_CONFIG = "getConfig";

    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(SataListActivity.class);

    private Client vlsiClient;
    private String vmId;

    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    @Autowired
    private SataHelper sataHelper;

    public SataListActivity(Client vlsiClient, String vmId) {
        super(VapiUtil.newHandle(), vmId);
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
    }

    @Override
    public Phase phaseBegin() {
        VirtualMachine virtualMachine = VlsiUtil.createStub(vlsiClient, vmId,
            VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);

        // The future receives the result of the non-blocking getConfig call.
        Future<ConfigInfo> f = new BlockingFuture<>();
        virtualMachine.getConfig(f);
        registerFuture(GET_CONFIG, f);
        return PHASES.phaseOnGetConfig();
    }

    public Phase phaseOnGetConfig() {
        ConfigInfo configInfo;
        try {
            // Unwraps the stored future result; a failure in the remote call arrives as the cause
            // of the ExecutionException.
            configInfo = getFutureResult(GET_CONFIG);
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            if (t instanceof ManagedObjectNotFound) {
                return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
                        NotFound.class, "com.vmware.api.vcenter.vm.not_found", vmId));
            }
            return finish(t);
        }
        // All hardware devices are passed in, and the helper keeps only the SATA controllers.
        return finish(sataHelper.listSataControllers(configInfo.getHardware().getDevice()));
    }
}
