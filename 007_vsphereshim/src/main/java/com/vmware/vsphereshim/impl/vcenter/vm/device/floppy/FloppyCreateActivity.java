/*
 * Adds one floppy device to a VM through a chain of phases: read the VM config and note its floppy
 * ids, submit a reconfigure that adds the floppy, wait for the reconfigure task, read the config
 * again and finish with the id of a floppy that was not there before. Each phase starts an
 * asynchronous call, registers its future under a key, and returns the next phase, which reads
 * that future by the same key. existingFloppys is filled in phaseReconfigureVm and is needed in
 * phaseOnGetConfigComplete, so the phases must run in this order.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.floppy;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.FloppyTypes;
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

@TransientActivity
public class FloppyCreateActivity extends SimpleActivity<String> {

   private final static Logger logger =
         LoggerFactory.getLogger(FloppyCreateActivity.class);

   /**
    * Each phase returns a call on PHASES that names the method to run next.
    */
   private static final FloppyCreateActivity PHASES
         = Phases.of(FloppyCreateActivity.class);
   /**
    * The GET_CONFIG_INFO key is used for both config reads; the second registration comes only
    * after the first result has been read.
    */
   private static final String GET_CONFIG_INFO = "getConfigInfo";
   private static final String RECONFIG_VM = "reconfigVm";
   /**
    * RECONFIG_VM_TASK holds the task reference that reconfigure returns, while RECONFIG_VM holds
    * the monitored completion of that task.
    */
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   @Autowired
   private FloppyHelper floppyHelper;

   private Client vlsiClient;
   private String vmId;
   private FloppyTypes.CreateSpec floppySpec;
   private ManagedObjectReference vmMoref;
   /**
    * Floppy ids present before the reconfigure, subtracted from the later list to find the new
    * device.
    */
   private List<String> existingFloppys;

   public FloppyCreateActivity(Client vlsiClient, String vmId,
                                 FloppyTypes.CreateSpec floppySpec) {
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.floppySpec = floppySpec;
   }

   @Override
   public Phase phaseBegin() {
      // Built once here and reused to create a stub in each later phase.
      vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm =
         vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);
      return PHASES.phaseReconfigureVm();
   }

   public Phase phaseReconfigureVm() {
      ConfigInfo configInfo =
         getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo: {}", configInfo);

      // Taken before the change because the new floppy is found only by difference.
      existingFloppys = floppyHelper.listFloppy(
              configInfo.getHardware().getDevice());

      ConfigSpec configSpec = createConfigSpec(configInfo, floppySpec);
      VirtualMachine targetVm =
         vlsiClient.createStub(VirtualMachine.class, vmMoref);

      Future<ManagedObjectReference> future = new BlockingFuture<>();
      logger.debug("Reconfiguring VM {}", targetVm.getName());
      // The future yields only the task reference; the device change is finished when the
      // monitored task completes.
      targetVm.reconfigure(configSpec, future);
      registerFuture(RECONFIG_VM_TASK, future);
      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   public Phase phaseOnReconfigureTaskAvailable() {
      ManagedObjectReference taskMoRef
         = getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Task Moref = {}", taskMoRef);
      java.util.concurrent.Future<ManagedObjectReference> taskFuture
         = vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(RECONFIG_VM, taskFuture);
      return PHASES.phaseGetConfig();
   }

   public Phase phaseGetConfig() {
      // Throw any exceptions
      getUncheckedFutureResult(RECONFIG_VM);
      // The second config read is issued only after the task future resolved without throwing, so
      // it sees the added device.
      VirtualMachine targetVm =
         vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);
      return PHASES.phaseOnGetConfigComplete();
   }

   public Phase phaseOnGetConfigComplete() {
      ConfigInfo newConfigInfo =
            getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo after adding floppy: {}",
                   newConfigInfo);

      List<String> newFloppys =
            floppyHelper.listFloppy(newConfigInfo.getHardware().getDevice());
      // With ids [a] before and [a, b] after, this leaves [b]; if several ids remain, only the
      // first is returned.
      newFloppys.removeAll(existingFloppys);
      // An empty list means the task succeeded but no new id is visible, so the activity finishes
      // with an error instead of a value.
      if (newFloppys.isEmpty()) {
         logger.error("Error finding created floppy for vm: {}", vmId);
         return finish(
               VapiErrorBuilder.build(
                       com.vmware.vapi.std.errors.Error.class,
                       "com.vmware.api.vcenter.vm.device.floppy.no_id"));
      }
      return finish(String.valueOf(newFloppys.get(0)));
   }

   private ConfigSpec createConfigSpec(ConfigInfo configInfo,
                                       FloppyTypes.CreateSpec floppySpec) {
      ConfigSpec configSpec = new ConfigSpec();
      List<VirtualDeviceSpec> hardwareSpecList =
            new ArrayList<VirtualDeviceSpec>();
      // With a null spec the device change array is empty; the reconfigure is still sent, and the
      // final phase then finds no new floppy and reports the error.
      if (floppySpec != null) {
         List<VirtualDeviceSpec> floppySpecList =
               floppyHelper.createFloppyDeviceAddSpec(
                       configInfo.getHardware().getDevice(),
                       Arrays.asList(floppySpec));
         hardwareSpecList.addAll(floppySpecList);
      }
      configSpec.setDeviceChange(hardwareSpecList.toArray(
              new VirtualDeviceSpec[hardwareSpecList.size()]));
      return configSpec;
   }
}
