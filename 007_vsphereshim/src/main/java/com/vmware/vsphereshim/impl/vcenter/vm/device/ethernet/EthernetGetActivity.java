package com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.EthernetTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Read-only: loads the VM config and the network mapping side by side and returns the info for one
 * NIC. Nothing on the VM changes.
 */
@TransientActivity
public class EthernetGetActivity extends SimpleActivity<EthernetTypes.Info> {
    private static final Logger logger = LoggerFactory
            .getLogger(EthernetGetActivity.class);

    private static final EthernetGetActivity PHASES =
            Phases.of(EthernetGetActivity.class);

    private static final String GET_CONFIG_INFO = "getConfigInfo";

    @Autowired
    private EthernetHelper nicHelper;

    private Client vlsiClient;
    private String vmId;
    private NetworkPropertyMappingBuilder networkMappingBuilder;

    public EthernetGetActivity(Client vlsiClient,
                               String vmId,
                               String nicId) {
        // The NIC id is the entity id and is read back with getEntityId().
        super(VapiUtil.newHandle(), nicId);

        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
        this.networkMappingBuilder = new NetworkPropertyMappingBuilder<>(this, vlsiClient);
    }

    public Phase phaseBegin() {
        //
        // Init the builder, must be before calling the next phase
        //
        networkMappingBuilder.initStart();

        // go next phase
        return PHASES.phaseGetConfig();
    }

    public Phase phaseGetConfig() {
        //
        // Init the builder
        //
        networkMappingBuilder.initDone();

        // Kept local because no later phase needs the moref. The builder gets it through setVM().
        ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vmId, null);

        // get VM stub
        VirtualMachine targetVm =
                vlsiClient.createStub(VirtualMachine.class, vmMoref);

        // get ConfigInfo from VIM
        Future<ConfigInfo> future = new BlockingFuture<ConfigInfo>();
        targetVm.getConfig(future);

        // register future that allows getting the result in the next phase
        registerFuture(GET_CONFIG_INFO, future);

        //
        // Prepare the builder with the VM moref for request to be initiated, but will be done later
        //
        networkMappingBuilder.setVM(vmMoref);
        // Keep setVM() before loadStart(). loadDone() in the next phase collects the mapping
        // alongside the config future.
        networkMappingBuilder.loadStart();

        // Go to next phase
        return PHASES.phaseOnGetConfigComplete();
    }

    /**
     * The network mapping is waited on before the config is read. Both were started in
     * phaseGetConfig.
     */
    public Phase phaseOnGetConfigComplete() {

        // Get the network mapping if needed.
        // This will wait for the futures and create a mapping to be used.
        // It might return the same snapshot if already downloaded.
        NetworkPropertyMapping networkMapping = (NetworkPropertyMapping)
                networkMappingBuilder.loadDone();

        // retrieve result from previous phase
        ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
        logger.debug("VM ConfigInfo: {}", configInfo);

        String nicId = getEntityId();

        EthernetTypes.Info nicInfo =
                nicHelper.getNicInfo(configInfo.getHardware().getDevice(),
                                     nicId,
                                     networkMapping);

        return finish(nicInfo);
    }
}
