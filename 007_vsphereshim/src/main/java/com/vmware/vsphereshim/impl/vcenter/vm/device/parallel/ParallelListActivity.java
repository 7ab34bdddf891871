/*
 * Lists a VM's parallel ports as summaries in two phases. The first phase starts an asynchronous
 * fetch of the VM configuration and registers its future under a key. The next phase reads that
 * result and finishes with one summary per parallel port in the configured hardware.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.parallel;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.ParallelTypes;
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

@TransientActivity
public class ParallelListActivity
        extends SimpleActivity<List<ParallelTypes.Summary>> {
    private static final Logger logger
        = LoggerFactory.getLogger(ParallelListActivity.class);
    /**
     * Used only to name the next phase that each phase method returns.
     */
    private static final ParallelListActivity PHASES = Phases.of(ParallelListActivity.class);

    // register futures
    private static final String GET_CONFIG_INFO = "getConfigInfo";

    @Autowired
    private ParallelHelper parallelHelper;

    private Client vlsiClient;
    private String vmId;

    public ParallelListActivity(Client vlsiClient,
                                 String vmId) {

        // No single device is targeted, so a fresh entity id is generated.
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
    }

    public Phase phaseBegin() {
        ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vmId, null);
        final VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class,
                                                              vmMoref);

        Future<ConfigInfo> future = new BlockingFuture<>();
        targetVm.getConfig(future);
        // The key must match the one read back in phaseOnGetConfigComplete, or that phase cannot
        // find the config.
        registerFuture(GET_CONFIG_INFO, future);

        return PHASES.phaseOnGetConfigComplete();
    }

    public Phase phaseOnGetConfigComplete() {
        ConfigInfo configInfo = (ConfigInfo) getUncheckedFutureResult(GET_CONFIG_INFO);
        logger.debug("VM ConfigInfo: {}", configInfo);
        // Summary ids are the device keys of parallel ports. The list is empty when the VM has
        // none.
        return finish(parallelHelper.listParallelSummary(configInfo.getHardware().getDevice()));
    }

}
