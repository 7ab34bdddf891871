/*
 * Lists the serial ports of one VM as summaries, in two phases joined by a future. phaseBegin
 * builds a stub for the VM from its id, starts fetching its config without waiting, and registers
 * that future under a key before naming the next phase. phaseOnGetConfigComplete reads the result
 * under the same key and finishes the activity with the summaries the helper builds from the
 * config's device array.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.serial;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.SerialTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to get the list of serial summaries in a VM.
 */
@TransientActivity
public class SerialListActivity extends SimpleActivity<List<SerialTypes.Summary>> {

    private static final Logger logger = LoggerFactory.getLogger(SerialListActivity.class);

    /**
     * Stands for the phase methods of this class, so calling a method on it names the next phase
     * rather than running it.
     */
    private static final SerialListActivity PHASES = Phases.of(SerialListActivity.class);

    private static final String GET_CONFIG_INFO = "getConfigInfo";

    @Autowired
    private SerialHelper serialHelper;

    private Client vlsiClient;

    private String vmId;

    /**
     * A fresh handle and entity id per instance keep each list request a separate activity.
     */
    public SerialListActivity(Client vlsiClient, String vmId) {
        // Provide new handle/entityId every time.
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
    }

    @Override
    public Phase phaseBegin() {
        // Convert vm to MoRef and create stubs for querying information.
        ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vmId, null);
        VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);

        // Get Config info. Required to obtain existing serial ports info.
        Future<ConfigInfo> future = new BlockingFuture<>();
        targetVm.getConfig(future);
        // Registering under GET_CONFIG_INFO is what lets the next phase read the result; both
        // phases must use the same key.
        registerFuture(GET_CONFIG_INFO, future);
        return PHASES.phaseOnGetConfigComplete();
    }

    public Phase phaseOnGetConfigComplete() {
        ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
        logger.debug("VM ConfigInfo: {}", configInfo);
        // Yields one summary per serial port in device array order, keyed by the device key as a
        // string; a VM with no serial ports gives an empty list.
        return finish(serialHelper.listSerialSummary(configInfo.getHardware().getDevice()));
    }
}
