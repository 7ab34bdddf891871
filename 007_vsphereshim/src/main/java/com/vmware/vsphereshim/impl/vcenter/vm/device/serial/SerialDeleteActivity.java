/*
 * Removes one serial port from a virtual machine and finishes with no value. phaseBegin fetches
 * the VM configuration, phaseReconfigureVm looks the port up by the activity's entity ID and, if
 * it is found, submits a reconfigure with a remove spec. phaseOnReconfigureTaskAvailable passes
 * the task to the task monitor, and phaseOnReconfigureVmComplete reads the task result before
 * finishing. Each phase registers a future under a string key that the next phase reads, and
 * vmMoref, set in phaseBegin, is reused for the reconfigure stub.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.serial;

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
 * Delete Activity for a virtual serial port.
 *
 * This activity will delete a virtual serial port on the virtual machine
 * identified through vmId
 */
@SuppressWarnings("WeakerAccess")
@TransientActivity
public class SerialDeleteActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(SerialDeleteActivity.class);
   /**
    * Used only to name the next phase each phase returns.
    */
   private static final SerialDeleteActivity PHASES = Phases.of(SerialDeleteActivity.class);
   private static final String GET_CONFIG_INFO = "getConfigInfo";
   private static final String RECONFIG_VM = "reconfigVm";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;
   @Autowired
   private SerialHelper serialHelper;

   private Client vlsiClient;
   private String vmId;
   /**
    * Set in phaseBegin and read again in phaseReconfigureVm.
    */
   private ManagedObjectReference vmMoref;

   public SerialDeleteActivity(Client vlsiClient,
                          String vmId,
                          String serialId) {
      // The serial ID serves as the entity ID, so it is read back through getEntityId instead of
      // being stored in a field.
      super(VapiUtil.newHandle(), serialId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   @Override
   public Phase phaseBegin() {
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
      // The same ID given to the constructor.
      String serialId = getEntityId();
      VirtualDevice serial =
            serialHelper.findSerialById(configInfo.getHardware().getDevice(), serialId);
      // A missing port ends the activity with NotFound before any reconfigure is sent, so the VM
      // is left unchanged.
      if (serial == null) {
         logger.debug(
               "No serial port with ID {} found on virtual machine with " + "ID {}.",
               serialId, vmId);
         return finish(VapiErrorBuilder.build(
               NotFound.class,
               "com.vmware.api.vcenter.vm.device.not_found",
               new Object[]{serialId, vmId}));
      }

      // Create the config spec and send it over the wire ...
      ConfigSpec configSpec = createDeleteSpec(serial);
      // A new stub is created for the same VM reference set in phaseBegin.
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
      // The reconfigure call returns only a task reference; the monitor's future completes when
      // the task finishes.
      java.util.concurrent.Future<ManagedObjectReference> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(RECONFIG_VM, taskFuture);
      return PHASES.phaseOnReconfigureVmComplete();
   }

   public Phase phaseOnReconfigureVmComplete() {
      getUncheckedFutureResult(RECONFIG_VM); // check for reconfigure task failure
      // This is reached only if reading the task result above did not fail.
      return finish();
   }

   // Builds a config spec holding a single remove spec for the given device.
   private ConfigSpec createDeleteSpec(VirtualDevice serial) {
      ConfigSpec configSpec = new ConfigSpec();
      List<VirtualDeviceSpec> hardwareSpecList = new ArrayList<VirtualDeviceSpec>();
      // The spec list always holds exactly this one remove entry.
      VirtualDeviceSpec deviceSpec = serialHelper.createDeviceRemoveSpec(serial);
      hardwareSpecList.add(deviceSpec);

      configSpec.setDeviceChange(hardwareSpecList.toArray(new VirtualDeviceSpec[hardwareSpecList.size()]));
      return configSpec;
   }
}
