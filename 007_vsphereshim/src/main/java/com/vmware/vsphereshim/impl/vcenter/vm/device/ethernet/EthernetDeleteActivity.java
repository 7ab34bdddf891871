package com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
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

/**
 * Removes one NIC from a VM: reads the config, checks that the NIC exists, sends a reconfigure
 * with a remove spec and waits for the task. The NIC id is the entity id passed to super.
 */
@TransientActivity
public class EthernetDeleteActivity extends SimpleActivity<Void> {
    private static final Logger logger = LoggerFactory
            .getLogger(EthernetDeleteActivity.class);

    /**
     * Static handle used only to name the next phase in each return statement. Its instance fields
     * are never set.
     */
    private static final EthernetDeleteActivity PHASES =
            Phases.of(EthernetDeleteActivity.class);

    private static final String GET_CONFIG_INFO = "getConfigInfo";
    private static final String RECONFIG_VM = "reconfigVm";
    private static final String RECONFIG_VM_TASK = "reconfigVmTask";

    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    @Autowired
    private EthernetHelper ethernetHelper;

    private Client vlsiClient;
    private String vmId;
    private ManagedObjectReference vmMoref;

    public EthernetDeleteActivity(Client vlsiClient,
                                  String vmId,
                                  String nicId) {
        super(VapiUtil.newHandle(), nicId);

        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
    }

    public Phase phaseBegin() {
        // get VM Moref from MobID
        this.vmMoref = IdUtils.createVmMoRef(vmId, null);

        // get VM stub
        VirtualMachine targetVm =
                vlsiClient.createStub(VirtualMachine.class, vmMoref);

        // get ConfigInfo from VIM
        Future<ConfigInfo> future = new BlockingFuture<ConfigInfo>();
        targetVm.getConfig(future);

        // register future that allows getting the result in the next phase
        registerFuture(GET_CONFIG_INFO, future);

        // go next phase
        return PHASES.phaseReconfigureVm();
    }

    public Phase phaseReconfigureVm() {
        // This one config snapshot serves both the existence check and the building of the remove
        // spec.
        ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
        logger.debug("VM ConfigInfo: {}", configInfo);

        String nicId = getEntityId();

        // Query existing NIC to check that nicId is point to valid NIC
        VirtualDevice nic =
                ethernetHelper.findNicById(configInfo.getHardware().getDevice(),
                                        nicId);

        // If the NIC is not present we stop here
        if (nic == null) {
            logger.debug("No NIC with ID {} found on virtual machine with ID {}.",
                    nicId, vmId);
            // A missing NIC ends the activity with NotFound before any reconfigure is sent. The
            // message arguments are the NIC id, then the VM id.
            return finish(
                    VapiErrorBuilder.<NotFound>build(NotFound.class,
                            "com.vmware.api.vcenter.vm.device.not_found",
                            new Object[]{nicId, vmId}));
        }

        // create ConfigSpec
        ConfigSpec configSpec = createDeleteSpec(configInfo);


        // get managed object
        VirtualMachine targetVm =
                vlsiClient.createStub(VirtualMachine.class, vmMoref);

        // create future object to listen for an event
        Future<ManagedObjectReference> future = new BlockingFuture<>();

        // call Reconfigure() on the managed object
        logger.debug("Reconfiguring VM {}", targetVm.getName());
        targetVm.reconfigure(configSpec, future);

        // register the task with Activity framework so we can access
        // task's result object (ManagedObjecRef) in next phase
        registerFuture(RECONFIG_VM_TASK, future);

        // go to next phase
        return PHASES.phaseOnReconfigureTaskAvailable();
    }

    public Phase phaseOnReconfigureTaskAvailable() {
        // retrieve result from previous phase
        ManagedObjectReference taskMoRef =
                (ManagedObjectReference) getUncheckedFutureResult(RECONFIG_VM_TASK);
        logger.debug("Task Moref = {}", taskMoRef);

        // wait for task to complete and populate result
        java.util.concurrent.Future<ManagedObjectReference> taskFuture =
                vcTaskMonitor.monitorTask(taskMoRef);

        // register future that allows getting the task result (managed object Ref)
        registerFuture(RECONFIG_VM, taskFuture);

        // go to next phase
        return PHASES.phaseOnReconfigureVmComplete();
    }

    /**
     * The activity returns no value, so the task result is read and then discarded.
     */
    public Phase phaseOnReconfigureVmComplete() {
        // retrieve result from previous phase
        getUncheckedFutureResult(RECONFIG_VM);

        return finish();
    }

    /**
     * Create device spec for NIC delete.
     */
    private ConfigSpec createDeleteSpec(ConfigInfo configInfo) {
        // This is the same entity id that phaseReconfigureVm already checked against this device
        // list.
        String nicId = getEntityId();

        List<VirtualDeviceSpec> hardwareSpecList =  new ArrayList<>();

        // construct device spec
        VirtualDeviceSpec deviceSpec = ethernetHelper.createNicDeviceRemoveSpec(
                configInfo.getHardware().getDevice(),
                nicId);
        // The device change holds exactly one remove entry.
        hardwareSpecList.add(deviceSpec);

        // create config spec
        ConfigSpec configSpec = new ConfigSpec();
        configSpec.setDeviceChange(
                hardwareSpecList.toArray(
                        new VirtualDeviceSpec[hardwareSpecList.size()]));

        return configSpec;
    }
}
