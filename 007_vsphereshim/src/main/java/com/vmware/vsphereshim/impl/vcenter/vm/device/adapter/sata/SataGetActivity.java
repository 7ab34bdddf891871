/*
 * Reads one SATA controller of a virtual machine and returns its description as SataTypes.Info.
 * phaseBegin starts an asynchronous config fetch and registers its future under GET_CONFIG.
 * phaseOnGetConfig reads that future, finds the controller by adapter id among the VM's devices
 * and converts it with SataHelper. A missing VM and a missing controller both finish with
 * NotFound, and any other fetch failure ends the activity with its cause.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.sata;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualSATAController;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Support class for SATA get method
 */
@TransientActivity
public class SataGetActivity extends SimpleActivity<SataTypes.Info> {
    private static final SataGetActivity PHASES = Phases
            .of(SataGetActivity.class);
    private static final LocalizableMessageFactory messageFactory = MessageLib
            .getMessageFactory();
    private static final Logger logger = LoggerFactory
            .getLogger(SataGetActivity.class);

    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
    /**
     * Key linking the config fetch started in phaseBegin to the read in phaseOnGetConfig.
     */
    private static final String GET_CONFIG = "getConfig";

    private Client vlsiClient;
    private String vmId;
    private String adapterId;
 
    @Autowired
    private SataHelper sataHelper;

    public SataGetActivity(Client vlsiClient, String vmId, String adapterId) {
        super(VapiUtil.newHandle(), vmId);

        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
        this.adapterId = adapterId;
    }

    public Phase phaseBegin() {
        // The stub is kept local because only this phase calls it.
        VirtualMachine virtualMachine = VlsiUtil.createStub(this.vlsiClient,
                this.vmId, VIRTUAL_MACHINE_MO_TYPE,
                VirtualMachine.class);

        Future<ConfigInfo> configFuture = new BlockingFuture<>();
        virtualMachine.getConfig(configFuture);
        registerFuture(GET_CONFIG, configFuture);

        return PHASES.phaseOnGetConfig();
    }

    public Phase phaseOnGetConfig() {
        ConfigInfo configInfo;
        try {
            configInfo = getFutureResult(GET_CONFIG);
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            // A vanished VM surfaces as ManagedObjectNotFound and is reported as NotFound naming
            // the VM; other causes end the activity as they are.
            if (t instanceof ManagedObjectNotFound) {
                return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
                        NotFound.class, "com.vmware.api.vcenter.vm.not_found", this.vmId));
            }
            return finish(t);
        }
        VirtualDevice[] devices = configInfo.getHardware().getDevice();

        VirtualSATAController controller = sataHelper
                .findSataController(devices, this.adapterId);
        // An adapter id with no matching SATA controller ends with NotFound naming the adapter and
        // the VM.
        if (controller == null) {
            return finish(VapiErrorBuilder.build(NotFound.class,
                    "com.vmware.api.vcenter.vm.device.adapter.sata.not_found", this.adapterId, this.vmId));
        }

        // SataHelper converts the found controller into the Info value that becomes the activity's
        // result.
        return finish(sataHelper.getSataInfo(controller));
    }
}
