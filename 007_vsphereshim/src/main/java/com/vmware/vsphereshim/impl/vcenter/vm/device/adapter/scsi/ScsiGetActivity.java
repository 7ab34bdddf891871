/*
 * Returns the details of one SCSI controller on a VM and changes nothing. phaseBegin starts an
 * asynchronous getConfig on a VM stub, and phaseOnGetConfig reads that result back under the
 * GET_CONFIG key. It then finds the controller whose id matches adapterId among the hardware
 * devices and finishes with the Info that scsiHelper builds from it. Both a missing controller and
 * a missing VM finish with NotFound, and any other fault passes its cause through unchanged.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.scsi;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.adapter.ScsiTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIController;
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

@TransientActivity
public class ScsiGetActivity extends SimpleActivity<ScsiTypes.Info> {

    private static final ScsiGetActivity PHASES = Phases.of(ScsiGetActivity.class);
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(ScsiGetActivity.class);
    private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
    private static final String GET_CONFIG = "getConfig";


    private Client vlsiClient;
    private String vmId;
    private String adapterId;

    @Autowired
    private ScsiHelper scsiHelper;

    public ScsiGetActivity(Client vlsiClient, String vmId, String adapterId) {
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
        this.adapterId = adapterId;
    }

    /**
     * Create a VmMoRef based on the vm id and submit a getConfig() request to vCenter.
     *
     * @return The next phase transition. phaseOnGetConfig()
     */
    @Override
    public Phase phaseBegin() {
        // The stub is local because no later phase calls the VM again.
        VirtualMachine virtualMachine = VlsiUtil.createStub(vlsiClient, vmId,
                        VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);

        Future<ConfigInfo> future = new BlockingFuture<>();
        virtualMachine.getConfig(future);
        registerFuture(GET_CONFIG, future);

        // The next phase runs with the getConfig future registered above, which is how the config
        // reaches it.
        return PHASES.phaseOnGetConfig();
    }

    /**
     * See if the scsi controller already exists on the vm. If so, get scsi
     * controller info.
     *
     * @return finish
     */
    public Phase phaseOnGetConfig() {
        try {
            // A remote fault is delivered here as an ExecutionException and is mapped in the catch
            // block.
            ConfigInfo configInfo = getFutureResult(GET_CONFIG);
            VirtualDevice[] devices = configInfo.getHardware().getDevice();

            VirtualSCSIController controller = scsiHelper
                    .findScsiController(devices, adapterId);
            // A controller id that is not present on this VM finishes with NotFound carrying both
            // adapterId and vmId.
            if (controller == null) {
                return finish(VapiErrorBuilder.build(
                        NotFound.class,
                        "com.vmware.api.vcenter.vm.device.adapter.scsi.not_found",
                        adapterId, vmId));
            }
            // scsiHelper turns the vim controller into the ScsiTypes.Info result.
            return finish(scsiHelper.getScsiInfo(controller));
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            // ManagedObjectNotFound from getConfig is reported as NotFound for vmId.
            if (t instanceof ManagedObjectNotFound) {
                return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
                        NotFound.class,
                        "com.vmware.api.vcenter.vm.not_found", vmId));
            } else {
                return finish(t);
            }
        }
    }
}
