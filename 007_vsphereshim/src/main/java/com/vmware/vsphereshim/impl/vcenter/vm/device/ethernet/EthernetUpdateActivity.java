package com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.EthernetTypes;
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

/**
 * Reconfigures one NIC of a VM. The phases run in this order: start the network mapping init;
 * fetch ConfigInfo and load network properties; submit the reconfigure; monitor the returned task;
 * finish.
 */
@TransientActivity
public class EthernetUpdateActivity extends SimpleActivity<Void> {

   private static final Logger logger =
      LoggerFactory.getLogger(EthernetUpdateActivity.class);

   private static final EthernetUpdateActivity PHASES = Phases.of(EthernetUpdateActivity.class);

   // Future registration key for VM Get Config Info call
   private static final String GET_CONFIG_INFO = "getConfigInfo";

   // Future registration key for monitoring the VM Reconfigure Task
   private static final String RECONFIG_VM = "reconfigVm";

   // Future registration key for VM Reconfigure call to get task Moref
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   @Autowired
   private EthernetHelper ethernetHelper;

   private Client vlsiClient;

   private String vmId;

   private EthernetTypes.UpdateSpec updateSpec;

   private ManagedObjectReference vmMoref;

   /**
    * The builder registers its own futures on this activity, so its initStart/initDone and
    * loadStart/loadDone pairs must each span two consecutive phases.
    */
   private NetworkPropertyMappingBuilder networkMappingBuilder;

   public EthernetUpdateActivity(Client vlsiClient,
                               String vmId,
                               String nicId,
                               EthernetTypes.UpdateSpec updateSpec) {

      // The NIC id is kept as the entity id and read back in phaseReconfigureVm through
      // getEntityId().
      super(VapiUtil.newHandle(), nicId);

      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.updateSpec = updateSpec;

      // Initialize the data member used to map network and other related objects
      // with their corresponding IDs.
      networkMappingBuilder = new NetworkPropertyMappingBuilder(this,
         vlsiClient);
   }

   @Override
   public Phase phaseBegin() {

      networkMappingBuilder.initStart();
      return PHASES.phaseGetConfig();

   }

   public Phase phaseGetConfig() {

      // initDone must run before add and loadStart, as the builder's usage contract requires.
      networkMappingBuilder.initDone();

      vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm = (VirtualMachine)vlsiClient.createStub(VirtualMachine.class, vmMoref);

      Future<ConfigInfo> future = new BlockingFuture<>();

      // Register the future that will get the VM Config Info
      targetVm.getConfig(future);

      // The config fetch and the network property load run together, and both results are read in
      // the next phase.
      registerFuture(GET_CONFIG_INFO, future);

      // Get the network information required for the provided update spec. The
      // retrieved maps are used to create the device spec
      networkMappingBuilder.add(ethernetHelper.getNetwork(updateSpec.getBacking()));
      // This may register nothing when the query is not needed; loadDone checks the same
      // condition, so it returns the mapping without waiting.
      networkMappingBuilder.loadStart();

      return PHASES.phaseReconfigureVm();
   }

   public Phase phaseReconfigureVm() {
      NetworkPropertyMapping networkMapping = networkMappingBuilder.loadDone();

      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);

      logger.debug("VM ConfigInfo: {}", configInfo);

      // The NIC id was provided as the activity's entity id on construction.
      String nicId = getEntityId();

      // Create the ConfigSpec with the required device edit for the NIC.
      ConfigSpec configSpec = createConfigSpec(configInfo,
                                               nicId,
                                               updateSpec,
                                               networkMapping);

      // vmMoref was set in phaseGetConfig, so this phase must follow it.
      VirtualMachine targetVm = (VirtualMachine)vlsiClient.createStub(VirtualMachine.class, vmMoref);

      Future<ManagedObjectReference> taskFuture = new BlockingFuture<>();

      logger.debug("Reconfiguring VM {}", targetVm.getName());

      // Register the future that will return the reconfigure VM task Moref
      targetVm.reconfigure(configSpec, taskFuture);
      // reconfigure yields only the task moref. Completion is awaited separately through the task
      // monitor.
      registerFuture(RECONFIG_VM_TASK, taskFuture);

      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   public Phase phaseOnReconfigureTaskAvailable() {

      // Get the task Moref and create a new future to monitor the task
      ManagedObjectReference taskMoRef = getUncheckedFutureResult(RECONFIG_VM_TASK);

      logger.debug("Task Moref = {}", taskMoRef);

      // monitorTask returns a java.util.concurrent.Future, not the vmomi Future used for the other
      // calls.
      java.util.concurrent.Future<ManagedObjectReference> reconfigTaskFuture = vcTaskMonitor.monitorTask(taskMoRef);

      registerFuture(RECONFIG_VM, reconfigTaskFuture);

      // Wait for task completion and update the activity status
      return PHASES.phaseOnReconfigureVmComplete();
   }

   public Phase phaseOnReconfigureVmComplete() {

      // The value is unused. The call makes this phase read the completed task future before
      // finish().
      getUncheckedFutureResult(RECONFIG_VM);

      return finish();
   }

   /**
    * Create a complete {@link ConfigSpec} that updates the specified NIC.
    * <p>
    * The devices in the given {@link ConfigInfo} are used to find the NIC to
    * edit.
    *
    * @param configInfo - Current configuration of the VM.
    * @param nicId - VirtualDevice key of the NIC to update.
    * @param updateSpec - Requested changes for the NIC.
    * @param networkMapping - Mapping between Network/Opaque Network values and
    *                         names
    * @return {@link ConfigSpec} with the required update spec for the NIC.
    */
   private ConfigSpec createConfigSpec(ConfigInfo configInfo,
                                       String nicId,
                                       EthernetTypes.UpdateSpec updateSpec,
                                       NetworkPropertyMapping networkMapping) {

      // Only deviceChange is set; every other ConfigSpec field is left unset.
      ConfigSpec configSpec = new ConfigSpec();

      List<VirtualDeviceSpec> hardwareSpecList = new ArrayList<VirtualDeviceSpec>();

      // Create the device spec for the update.
      VirtualDeviceSpec deviceSpec =
            ethernetHelper.createNicDeviceEditSpec(configInfo.getHardware().getDevice(),
                                                   nicId,
                                                   updateSpec, networkMapping);

      hardwareSpecList.add(deviceSpec);

      // Set the operation list in the ConfigSpec
      configSpec.setDeviceChange(hardwareSpecList.toArray(new VirtualDeviceSpec[hardwareSpecList.size()]));

      return configSpec;
   }

}
