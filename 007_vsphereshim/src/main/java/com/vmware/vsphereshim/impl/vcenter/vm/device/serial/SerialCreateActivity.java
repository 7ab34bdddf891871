/*
 * Adds a serial port to a virtual machine through a chain of phases and finishes with the new
 * port's ID. phaseBegin fetches the VM configuration, phaseReconfigureVm records the serial IDs
 * already present and submits a reconfigure with an add spec, phaseOnReconfigureTaskAvailable
 * hands the returned task to the task monitor, phaseGetConfig waits on that task and fetches the
 * configuration again, and phaseOnGetConfigComplete compares the two ID lists. Each phase
 * registers a future under a string key and returns the next phase, which reads that result with
 * getUncheckedFutureResult. vmMoref and existingSerials are set in early phases and read in later
 * ones, so the order matters.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.serial;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.SerialTypes;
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
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Create Activity for a virtual serial port.
 *
 * This activity will create a virtual serial port on the virtual machine
 * identified through vmId
 * returns the String id of the created serial port.
 */
@SuppressWarnings("WeakerAccess")
@TransientActivity
public class SerialCreateActivity extends SimpleActivity<String> {
   private static final Logger logger = LoggerFactory.getLogger(SerialCreateActivity.class);
   /**
    * Used only to name the next phase in each phase's return statement.
    */
   private static final SerialCreateActivity PHASES = Phases.of(SerialCreateActivity.class);

   /**
    * Keys under which futures are registered and later read back; GET_CONFIG_INFO is used for both
    * configuration fetches.
    */
   private static final String GET_CONFIG_INFO = "getConfigInfo";
   private static final String RECONFIG_VM = "reconfigVm";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;
   @Autowired
   private SerialHelper serialHelper;

   private String vmId;
   private SerialTypes.CreateSpec serialSpec;
   private ManagedObjectReference vmMoref;
   private Client vlsiClient;
   /**
    * Serial IDs on the VM before the reconfigure, set in phaseReconfigureVm;
    * phaseOnGetConfigComplete subtracts them from the later list, so this must be filled before
    * that phase runs.
    */
   private List<String> existingSerials;

   public SerialCreateActivity(Client vlsiClient,
                          String vmId,
                          SerialTypes.CreateSpec serialSpec) {
      // A new handle and a new entity ID are generated here, since the serial port does not exist
      // yet.
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.serialSpec = serialSpec;
   }

   @Override
   public Phase phaseBegin() {
      // Kept in a field so the later phases build their stubs for the same VM.
      vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm = vlsiClient.createStub(
            VirtualMachine.class,
            vmMoref);
      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);
      return PHASES.phaseReconfigureVm();
   }

   public Phase phaseReconfigureVm() {
      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);

      logger.debug("VM ConfigInfo: {}", configInfo);
      // Snapshot taken before any change, so the port added below can be told apart from the
      // existing ones.
      existingSerials = serialHelper.listSerial(configInfo.getHardware().getDevice());

      // Create the config spec and send it over the wire ...
      ConfigSpec configSpec = createConfigSpec(configInfo, serialSpec);
      // A fresh stub is created for each remote call rather than held in a field.
      VirtualMachine targetVm = vlsiClient.createStub(
            VirtualMachine.class,
            vmMoref);
      Future<ManagedObjectReference> future = new BlockingFuture<>();

      logger.debug("Reconfiguring VM {}", targetVm.getName());
      targetVm.reconfigure(configSpec, future);
      registerFuture(RECONFIG_VM_TASK, future);
      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   public Phase phaseOnReconfigureTaskAvailable() {
      // Monitor the reconfigure task
      ManagedObjectReference taskMoRef = getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Task Moref = {}", taskMoRef);
      // The reconfigure call only yields a task reference; the monitor's future is what tracks the
      // task until it completes.
      java.util.concurrent.Future<ManagedObjectReference> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(RECONFIG_VM, taskFuture);
      return PHASES.phaseGetConfig();
   }

   public Phase phaseGetConfig() {
      getUncheckedFutureResult(RECONFIG_VM); // check for reconfigure task failure
      // The config is fetched only after the task result has been read, so the device list
      // includes the new port.
      VirtualMachine targetVm = vlsiClient.createStub(
            VirtualMachine.class,
            vmMoref);
      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);
      // Re-registering GET_CONFIG_INFO is possible because the first result under this key was
      // already read in phaseReconfigureVm.
      registerFuture(GET_CONFIG_INFO, future);
      return PHASES.phaseOnGetConfigComplete();
   }

   public Phase phaseOnGetConfigComplete() {
      ConfigInfo newConfigInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo after adding serial port: {}", newConfigInfo);
      List<String> newSerials = serialHelper.listSerial(newConfigInfo.getHardware().getDevice());
      // Leaves only IDs that appeared during the reconfigure. Example: before [9000], after [9000,
      // 9001] leaves [9001]. If nothing new shows up, the list is empty and the activity finishes
      // with the no_id error instead of an ID.
      newSerials.removeAll(existingSerials);
      if (newSerials.isEmpty()) {
         logger.error("Error finding created serial port for vm: {}", vmId);
         return finish(VapiErrorBuilder.build(
                com.vmware.vapi.std.errors.Error.class,
                "com.vmware.api.vcenter.vm.device.serial.no_id",
                new Object[]{}));
      }
      // If more than one new port appeared, only the first one in the helper's list order is
      // returned.
      return finish(String.valueOf(newSerials.get(0)));
   }

   // Creating the serial port involves updating
   // configSpec (com.vmware.vim.binding.vim.vm.ConfigSpec) with a
   // *deviceSpec* object (com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec) for the new
   // virtual device.
   private ConfigSpec createConfigSpec(ConfigInfo configInfo, SerialTypes.CreateSpec serialSpec) {
      ConfigSpec configSpec = new ConfigSpec();
      List<VirtualDeviceSpec> hardwareSpecList = new ArrayList<VirtualDeviceSpec>();

      // With a null spec, deviceChange is an empty array, so no device is requested and the
      // reconfigure is still sent.
      if (serialSpec != null) {
         // The helper receives the VM's current device list along with the requested spec.
         List<VirtualDeviceSpec> serialSpecList =
               serialHelper.createSerialPortDeviceAddSpec(configInfo.getHardware().getDevice(),
                                                Arrays.asList(serialSpec));
         hardwareSpecList.addAll(serialSpecList);

      }

      // The list is converted to the array type that ConfigSpec.setDeviceChange takes.
      configSpec.setDeviceChange(hardwareSpecList.toArray(new VirtualDeviceSpec[hardwareSpecList.size()]));
      return configSpec;
   }
}
