package com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.EthernetTypes;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphere.client.VcTaskMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This activity represents a create NIC operation. The main challenge it tries to
 * solve is how to see the differences between two VM.Config.HardwareInfo instances,
 * so that we could find out which device was added.
 */
@TransientActivity
public class EthernetCreateActivity extends SimpleActivity<String> {
    private static final Logger logger = LoggerFactory
            .getLogger(EthernetCreateActivity.class);

    /**
     * Static handle used only to name the next phase in each return statement. Its instance fields
     * are never set.
     */
    private static final EthernetCreateActivity PHASES =
            Phases.of(EthernetCreateActivity.class);

    /**
     * Registered only when the spec has no NIC type. See phaseBegin.
     */
    private static final String ENVIRONMENT_BROWSER_FUTURE = "getEnvironmentBrowser";
    private static final String QUERY_CONFIG_OPTIONS_FUTURE = "getQueryConfigOptions";
    /**
     * Registered twice: once before the reconfigure in phaseGetConfigEarly and once after it in
     * phaseGetConfig. Each registration is read in the phase directly after it.
     */
    private static final String GET_CONFIG_INFO = "getConfigInfo";

    private static final String RECONFIG_VM = "reconfigVm";
    private static final String RECONFIG_VM_TASK = "reconfigVmTask";

    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    @Autowired
    private EthernetHelper ethernetHelper;

    private Client vlsiClient;
    private String vmId;
    private EthernetTypes.CreateSpec nicCreateSpec;
    private ManagedObjectReference vmMoref;
    /**
     * Device keys of the NICs present before the reconfigure. This is a field because
     * phaseOnGetConfigComplete needs them two phases later to find the new NIC.
     */
    private Set<Integer> existingNics;
    private NetworkPropertyMappingBuilder networkMappingBuilder;

    public EthernetCreateActivity(Client vlsiClient,
                                  String vmId,
                                  EthernetTypes.CreateSpec nicCreateSpec) {

        // The NIC does not exist yet, so a fresh entity id is used. The real device key is
        // returned as the activity result.
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());

        this.vlsiClient = vlsiClient;
        this.vmId = vmId;
        this.nicCreateSpec = nicCreateSpec;

        networkMappingBuilder = new NetworkPropertyMappingBuilder<>(this, vlsiClient);
    }

    /**
     * When the spec leaves the NIC type unset, the type comes from the VM's ConfigOption. That
     * takes two lookups: the environment browser here, then queryConfigOption in the next phase.
     */
    public Phase phaseBegin() {

        // Get EnvironmentBrowser MoRef (Used to find the virtual devices accepted by the VM)
        if (nicCreateSpec.getType() == null) {
            // Get VM Moref from MobID
            this.vmMoref = IdUtils.createVmMoRef(vmId, null);

            // Get VM stub
            VirtualMachine targetVm =
                    vlsiClient.createStub(VirtualMachine.class, vmMoref);

            Future<ManagedObjectReference> envBrowserfuture = new BlockingFuture<>();
            targetVm.getEnvironmentBrowser(envBrowserfuture);
            registerFuture(ENVIRONMENT_BROWSER_FUTURE, envBrowserfuture);
        }

        //
        // Init the builder, must be before calling the next phase
        //
        networkMappingBuilder.initStart();

        // go next phase
        return PHASES.phaseGetConfigEarly();
    }

    /**
     * Builder calls come in pairs (initStart/initDone, loadStart/loadDone), and each pair is split
     * across two consecutive phases. initDone belongs here, one phase after initStart.
     */
    public Phase phaseGetConfigEarly() {

        //
        // Init the builder
        //
        networkMappingBuilder.initDone();


        // Query interface for virtual devices available to connect to VM
        if (nicCreateSpec.getType() == null) {
            // Get EvironmentBrowser MoRef output from previous phase
            ManagedObjectReference environmentBrowserMoref = getUncheckedFutureResult(
                    ENVIRONMENT_BROWSER_FUTURE);
            EnvironmentBrowser environmentBrowser =
                    vlsiClient.createStub(EnvironmentBrowser.class, environmentBrowserMoref);

            Future<ConfigOption> queryConfigOptionsFuture = new BlockingFuture<>();

            // VIM returns a ConfigOption object that lists the available virtual devices
            // on this platform
            environmentBrowser.queryConfigOption(null, null, queryConfigOptionsFuture);

            // Read in phaseReconfigureVm under the same getType() == null test. Both tests must
            // stay in step, or the read finds no registered future.
            registerFuture(QUERY_CONFIG_OPTIONS_FUTURE, queryConfigOptionsFuture);
        }

        // Start getting the configuration to see which devices are already added
        // before creating NIC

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

        //
        // Prepare the Builder if needed
        // This will start the VC/VPX calls in parallel and get the futures composed.
        //
        networkMappingBuilder.add(ethernetHelper.getNetwork(nicCreateSpec.getBacking()));
        // Keep add() before loadStart(). The mapping is collected by loadDone() in
        // phaseReconfigureVm.
        networkMappingBuilder.loadStart();

        return PHASES.phaseReconfigureVm();
    }

    public Phase phaseReconfigureVm() {

        // Get the network mapping if needed.
        // This will wait for the futures and create a mapping to be used.
        // It might return the same snapshot if already downloaded.
        NetworkPropertyMapping networkMapping = (NetworkPropertyMapping)
                    networkMappingBuilder.loadDone();

        // Stays null when the spec names a NIC type, and the helper then gets a null ConfigOption.
        ConfigOption configOption = null;

        if (nicCreateSpec.getType() == null) {
            // Get ConfigOption object created in previous phase
            configOption = getUncheckedFutureResult(QUERY_CONFIG_OPTIONS_FUTURE);
        }

        // Get the config Info registered in previous phase
        ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
        logger.debug("VM ConfigInfo: {}", configInfo);
        // Snapshot taken from the config read before the reconfigure. The later diff subtracts
        // this set.
        existingNics = ethernetHelper.findAllNic(configInfo.getHardware().getDevice());

        // Construct the reconfigure specification
        ConfigSpec configSpec = createConfigSpec(configInfo, nicCreateSpec, networkMapping, configOption);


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
        return PHASES.phaseGetConfig();
    }

    /**
     * The config is read again only after the reconfigure task result has been taken, so the new
     * NIC can appear in the device list.
     */
    public Phase phaseGetConfig() {
        // retrieve result from previous phase
        getUncheckedFutureResult(RECONFIG_VM);

        // Now get the new configInfo and wait to see what is the id of the device

        // get managed object
        VirtualMachine targetVm =
                vlsiClient.createStub(VirtualMachine.class, vmMoref);

        // get ConfigInfo from VIM
        Future<ConfigInfo> future = new BlockingFuture<ConfigInfo>();
        targetVm.getConfig(future);

        // register future that allows getting the result in the next phase
        registerFuture(GET_CONFIG_INFO, future);

        // go to next phase
        return PHASES.phaseOnGetConfigComplete();
    }

    /**
     * Finds the new NIC as the set difference of device keys after minus before. For example,
     * before {1, 2} and after {1, 2, 3} gives {3}, returned as "3". If several keys appear, the
     * one the set iterator yields first is returned.
     */
    public Phase phaseOnGetConfigComplete() {
        // Retrieve the configInfo
        ConfigInfo newConfigInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
        logger.debug("VM ConfigInfo after adding NIC: {}", newConfigInfo);

        // Retrieve the nics
        Set<Integer> newNics = ethernetHelper.findAllNic(newConfigInfo.getHardware().getDevice());
        // Remove the existing one; result should contains one id -> this should be the new deviceId
        newNics.removeAll(existingNics);

        // If the isEmpty check does not succeed, this means we do have a new NIC
        if (newNics.isEmpty()) {
            // An empty difference means no new NIC could be identified, so the activity ends with
            // an Error instead of an id.
            logger.error("Error finding created NIC for vm: {}", vmId);
            return finish(VapiErrorBuilder.<com.vmware.vapi.std.errors.Error>build(
                    com.vmware.vapi.std.errors.Error.class,
                    "com.vmware.api.vcenter.vm.device.nic.no_id", new Object[]{}));
         }

        // Lets assume that we have just one more nics: we finish with this one
        return finish(String.valueOf(newNics.iterator().next()));
    }

    /**
     * Create device spec for Nic add.
     */
    private ConfigSpec createConfigSpec(ConfigInfo configInfo,
                                        EthernetTypes.CreateSpec nicSpec,
                                        NetworkPropertyMapping networkMapping,
                                        ConfigOption configOption) {
        ConfigSpec configSpec = new ConfigSpec();
        List<VirtualDeviceSpec> hardwareSpecList =  new ArrayList<>();

        // A null spec yields a ConfigSpec with an empty deviceChange array.
        if (nicSpec != null) {
            // construct device spec
            List<VirtualDeviceSpec> nicSpecList = ethernetHelper.createNicDeviceAddSpec(configInfo.getHardware().getDevice(),
                    Arrays.asList(nicSpec),
                    networkMapping,
                    configOption,
                    configInfo.guestId);
            hardwareSpecList.addAll(nicSpecList);
        }

        configSpec.setDeviceChange(
                hardwareSpecList.toArray(
                        new VirtualDeviceSpec[hardwareSpecList.size()]));

        return configSpec;
    }

}
