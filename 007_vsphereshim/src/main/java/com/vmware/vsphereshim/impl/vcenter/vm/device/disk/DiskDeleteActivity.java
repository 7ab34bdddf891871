/*
 * Removes one disk from a virtual machine through a chain of phases. phaseBegin requests the VM's
 * ConfigInfo. phaseReconfigureVm finds the disk by ID among the hardware devices and submits a
 * reconfigure whose only device change removes it. phaseOnReconfigureTaskAvailable passes the
 * returned task reference to the task monitor, and phaseOnReconfigureVmComplete reads the
 * monitor's result and finishes with no value. Each phase registers a future under a string key,
 * and the next phase reads it back by that key. If no disk matches, the activity finishes with a
 * NotFound error before any reconfigure is sent.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.disk;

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
 * The DiskDeleteActivity provides an implementation for the disk delete API.
 *
 */
@TransientActivity
public class DiskDeleteActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(DiskDeleteActivity.class);

   /**
    * Each phase returns a call on PHASES to choose the phase that runs next.
    */
   private static final DiskDeleteActivity PHASES = Phases.of(DiskDeleteActivity.class);

   /**
    * These keys link a registerFuture call in one phase to the getUncheckedFutureResult call in
    * the next, so both sides must use the same constant.
    */
   private static final String GET_CONFIG_INFO = "getConfigInfo";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";
   private static final String RECONFIG_VM = "reconfigVm";

   @Autowired private VcTaskMonitor vcTaskMonitor;
   @Autowired private DiskHelper diskHelper;

   private Client vlsiClient;
   private String vmId;
   private ManagedObjectReference vmMoref;

   /**
    * Creates the DiskDeleteActivity
    * @param vlsiClient the {@link Client} to get VM object stub
    * @param vmId the VM moID
    * @param diskId the disk id
    */
   public DiskDeleteActivity(Client vlsiClient, String vmId, String diskId) {
      // The disk ID is not kept in a field; it is stored as the activity's entity ID and read back
      // with getEntityId in phaseReconfigureVm.
      super(VapiUtil.newHandle(), diskId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   /**
    * Get the VM config info
    */
   public Phase phaseBegin() {

      // Kept in a field because phaseReconfigureVm builds a second VirtualMachine stub from the
      // same reference.
      vmMoref = IdUtils.createVmMoRef(vmId, null);

      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);

      // Launch a future to get the ConfigInfo.
      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);

      return PHASES.phaseReconfigureVm();
   }

   /**
    * Launches the reconfigure call
    */
   public Phase phaseReconfigureVm() {

      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);

      logger.debug("VM ConfigInfo: {}", configInfo);

      // Look up the disk by ID among the VM's hardware devices.
      String diskId = getEntityId();
      // A null result means no device on the VM carries this ID, for example a key already
      // removed.
      VirtualDevice disk = diskHelper.findDiskById(configInfo.getHardware().getDevice(), diskId);
      if (disk == null) {
         logger.debug("No disk with ID {} found on virtual machine with ID {}.", diskId, vmId);

         // Returning finish here ends the activity with the error, so neither the reconfigure nor
         // the task-monitor phases run.
         return finish(
            VapiErrorBuilder.build(
               NotFound.class,
               "com.vmware.api.vcenter.vm.device.not_found",
               new Object[]{diskId, vmId})
         );

      }


      ConfigSpec configSpec = createDeleteSpec(disk);

      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);
      logger.debug("Reconfiguring VM with name = {}", targetVm.getName());
      Future<ManagedObjectReference> future = new BlockingFuture<>();
      // Reconfigure only yields the task reference; completion of the removal is awaited in the
      // following phases.
      targetVm.reconfigure(configSpec, future);
      registerFuture(RECONFIG_VM_TASK, future);

      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   /**
    * Starts a task monitor to wait for the reconfigure task to complete.
    */
   public Phase phaseOnReconfigureTaskAvailable() {

      ManagedObjectReference taskMoRef = getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Task Moref = {}", taskMoRef);
      // monitorTask turns the vCenter task into a Java future that the last phase reads.
      java.util.concurrent.Future<ManagedObjectReference> taskFuture =
         vcTaskMonitor.monitorTask(taskMoRef);

      registerFuture(RECONFIG_VM, taskFuture);

      return PHASES.phaseOnReconfigureVmComplete();
   }

   /**
    * handler for reconfigureVM
    */
   public Phase phaseOnReconfigureVmComplete() {

      // The value is discarded; the read makes finish wait until the monitored reconfigure task's
      // future has produced its result.
      getUncheckedFutureResult(RECONFIG_VM);
      return finish();
   }

   /**
    * Builds a ConfigSpec whose device-change array holds exactly one entry, the remove spec
    * DiskHelper makes for the given disk.
    */
   private ConfigSpec createDeleteSpec(VirtualDevice disk) {
      ConfigSpec configSpec = new ConfigSpec();
      List<VirtualDeviceSpec> hardwareSpecList = new ArrayList<>();
      VirtualDeviceSpec deviceSpec = diskHelper.createDeviceRemoveSpec(disk);

      hardwareSpecList.add(deviceSpec);
      configSpec.setDeviceChange(
         hardwareSpecList.toArray(new VirtualDeviceSpec[hardwareSpecList.size()]));
      return configSpec;
   }
}
