/*
 * Updates one parallel port of a VM in four phases. It fetches the VM configuration, builds a
 * reconfigure spec with a single edit for the port named by the entity id, and starts the
 * reconfigure call. It then hands the returned task reference to a task monitor and finishes once
 * that task's future is read. The VM reference is stored in the first phase and reused in the
 * second, and each phase reads the future the previous one registered, so the phases must run in
 * this order. An unknown port id raises NotFound while the spec is built, before any reconfigure
 * call is made.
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
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphere.client.VcTaskMonitor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ParallelUpdateActivity
        extends SimpleActivity<Void> {
    private static final Logger logger
            = LoggerFactory.getLogger(ParallelUpdateActivity.class);
    private static final ParallelUpdateActivity PHASES
            = Phases.of(ParallelUpdateActivity.class);

    // register futures
    private static final String GET_CONFIG_INFO = "getConfigInfo";
    /**
     * Key for the task monitor's future, which tracks the reconfigure task through to its end.
     */
    private static final String RECONFIG_VM = "reconfigVm";
    /**
     * Key for the future of the reconfigure call itself, which yields only the task reference.
     */
    private static final String RECONFIG_VM_TASK = "reconfigVmTask";

    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    @Autowired
    private ParallelHelper parallelHelper;

    private Client vlsiClient;
    private String vmId;
    private ParallelTypes.UpdateSpec parallelSpec;
    /**
     * Set in phaseBegin and reused by phaseReconfigureVm to build a second stub for the same VM.
     */
    private ManagedObjectReference vmMoref;

    public ParallelUpdateActivity(Client vlsiClient,
                                  String vmId,
                                  String parallelId,
                                  ParallelTypes.UpdateSpec parallelSpec) {

        // The parallel id is kept as the activity's entity id and read back with getEntityId when
        // the spec is built.
        super(VapiUtil.newHandle(), parallelId);
        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
        this.parallelSpec = parallelSpec;
    }

    public Phase phaseBegin() {
        vmMoref = IdUtils.createVmMoRef(vmId, null);
        final VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class,
                                                              vmMoref);

        Future<ConfigInfo> future = new BlockingFuture<>();
        targetVm.getConfig(future);
        registerFuture(GET_CONFIG_INFO, future);

        return PHASES.phaseReconfigureVm();
    }

    public Phase phaseReconfigureVm() {
        ConfigInfo configInfo = (ConfigInfo) getUncheckedFutureResult(GET_CONFIG_INFO);
        logger.debug("VM ConfigInfo: {}", configInfo);

        // Now that we have the ConfigInfo, we construct the ConfigSpec and
        // issue a vSphere API call to update the VM
        String parallelId = getEntityId();
        // Can throw NotFound from the helper when the port id matches none of the configured
        // devices.
        ConfigSpec configSpec = createConfigSpec(configInfo, vmId, parallelId, parallelSpec);
        final VirtualMachine targetVm
            = vlsiClient.createStub(VirtualMachine.class, vmMoref);
        Future<ManagedObjectReference> future = new BlockingFuture<>();
        logger.debug("Reconfiguring VM {}", targetVm.getName());
        targetVm.reconfigure(configSpec, future);
        registerFuture(RECONFIG_VM_TASK, future);

        return PHASES.phaseOnReconfigureTaskAvailable();
    }

    public Phase phaseOnReconfigureTaskAvailable() {
        ManagedObjectReference taskMoRef
            = (ManagedObjectReference) getUncheckedFutureResult(RECONFIG_VM_TASK);
        logger.debug("Task Moref = {}", taskMoRef);
        // The reconfigure call returned only a task reference, so completion is tracked through
        // the monitor's future.
        java.util.concurrent.Future<ManagedObjectReference> taskFuture
                = vcTaskMonitor.monitorTask(taskMoRef);
        registerFuture(RECONFIG_VM, taskFuture);
        return PHASES.phaseOnReconfigureVmComplete();
    }

    public Phase phaseOnReconfigureVmComplete() {
        // The task result value is ignored. Reading the future only gates finish until the
        // monitored task is done.
        getUncheckedFutureResult(RECONFIG_VM);
        return finish();
    }

    private ConfigSpec createConfigSpec(ConfigInfo configInfo,
                                        String vmId,
                                        String parallelId,
                                        ParallelTypes.UpdateSpec parallelSpec) {
        ConfigSpec configSpec = new ConfigSpec();

        List<VirtualDeviceSpec> hardwareSpecList = new ArrayList<VirtualDeviceSpec>();
        VirtualDeviceSpec deviceSpec
                = parallelHelper.createParallelPortEditSpec(configInfo.getHardware().getDevice(),
                                                            vmId,
                                                            parallelId,
                                                            parallelSpec);
        hardwareSpecList.add(deviceSpec);
        // The device change holds exactly one edit spec, so the request names no other device.
        configSpec.setDeviceChange(hardwareSpecList.toArray(new VirtualDeviceSpec[hardwareSpecList.size()]));

        return configSpec;
    }

}
