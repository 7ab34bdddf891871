/*
 * Adds a parallel port to a virtual machine and returns the id of the port that appeared. The
 * phases fetch the VM configuration, record the ids of the ports already present, submit a
 * reconfigure with the add spec and monitor its task. They then fetch the configuration again and
 * compare the two id lists. vmMoref and existingParallels carry state from the early phases to the
 * later ones. The GET_CONFIG_INFO name is registered twice, once before the change and once after
 * it.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.parallel;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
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
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ParallelCreateActivity extends SimpleActivity<String> {
   private static final Logger logger =
         LoggerFactory.getLogger(ParallelCreateActivity.class);

   private static final ParallelCreateActivity PHASES =
         Phases.of(ParallelCreateActivity.class);

   // Future names
   private static final String GET_CONFIG_INFO = "getConfigInfo";
   private static final String RECONFIG_VM = "reconfigVm";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";

   @Autowired private VcTaskMonitor vcTaskMonitor;
   @Autowired private ParallelHelper parallelHelper;
   private Client vlsiClient;
   private String vmId;
   private ParallelTypes.CreateSpec parallelSpec;
   private ManagedObjectReference vmMoref;
   /**
    * Port ids present before the reconfigure; set in phaseReconfigureVm and subtracted from the
    * list read after it.
    */
   private List<String> existingParallels;

   public ParallelCreateActivity(Client vlsiClient,
                               String vmId,
                               ParallelTypes.CreateSpec parallelSpec) {

      // The entity id here is freshly generated and is not a port id; the port id becomes known
      // only after the second config fetch.
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.parallelSpec = parallelSpec;
   }

   @Override
   public Phase phaseBegin() {
      vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm =
            vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future =
            new BlockingFuture<ConfigInfo>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);
      return PHASES.phaseReconfigureVm();
   }

   public Phase phaseReconfigureVm() {
      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo: {}", configInfo);

      // Taken from the same config the add spec is built from, so any id in the later list but not
      // in this one is treated as new.
      existingParallels =
            parallelHelper.listParallel(configInfo.getHardware().getDevice());

      ConfigSpec configSpec = createConfigSpec(configInfo, parallelSpec);

      VirtualMachine targetVm =
            vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ManagedObjectReference> future =
            new BlockingFuture<ManagedObjectReference>();

      logger.debug("Reconfiguring VM {}", targetVm.getName());
      // This only starts the change; the future yields the task reference that the next phase
      // hands to the monitor.
      targetVm.reconfigure(configSpec, future);

      registerFuture(RECONFIG_VM_TASK, future);
      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   public Phase phaseOnReconfigureTaskAvailable() {
      ManagedObjectReference taskMoRef =
            getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Task Moref = {}", taskMoRef);

      java.util.concurrent.Future<ManagedObjectReference> taskFuture =
            vcTaskMonitor.monitorTask(taskMoRef);
      // The monitor's future for the task's completion, read by phaseGetConfig.
      registerFuture(RECONFIG_VM, taskFuture);
      return PHASES.phaseGetConfig();
   }

   public Phase phaseGetConfig() {
      // The monitored task result is read before the configuration is requested again, so the
      // second fetch follows the reconfigure in phase order.
      getUncheckedFutureResult(RECONFIG_VM);
      VirtualMachine targetVm =
            vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future =
            new BlockingFuture<ConfigInfo>();
      targetVm.getConfig(future);
      // Reuses the name from phaseBegin; that earlier result was already read in
      // phaseReconfigureVm.
      registerFuture(GET_CONFIG_INFO, future);
      return PHASES.phaseOnGetConfigComplete();
   }

   public Phase phaseOnGetConfigComplete() {
      ConfigInfo newConfigInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo after adding parallel port: {}",
            newConfigInfo);
      List<String> newParallels = parallelHelper.listParallel(
            newConfigInfo.getHardware().getDevice());
      // Diff by id: with ports A and B before and A, B, C after, removeAll leaves only C; it drops
      // every entry equal to an old id, duplicates included.
      newParallels.removeAll(existingParallels);

      // An empty difference ends the activity with an error result instead of an id.
      if (newParallels.isEmpty()) {
         logger.error("Error finding created parallel port for vm: {}", vmId);
         return finish(
               VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class,
                     "com.vmware.api.vcenter.vm.device.parallel.no_id"));
      } else {
         // There can be more than one parallel port created, but
         // we will return only one port's id.
         return finish(String.valueOf(newParallels.get(0)));
      }
   }

   private ConfigSpec createConfigSpec(
         ConfigInfo configInfo,
         ParallelTypes.CreateSpec parallelSpec) {

      ConfigSpec configSpec = new ConfigSpec();

      List<VirtualDeviceSpec> hardwareSpecList =
            new ArrayList<VirtualDeviceSpec>();

      // With a null spec nothing is added and the device change array sent to reconfigure is
      // empty.
      if (parallelSpec != null) {
         List<VirtualDeviceSpec> parallelSpecList =
               parallelHelper.createParallelPortDeviceAddSpec(
                     configInfo.getHardware().getDevice(),
                     Arrays.asList(parallelSpec));
         hardwareSpecList.addAll(parallelSpecList);
      }

      configSpec.setDeviceChange(hardwareSpecList.toArray(
            new VirtualDeviceSpec[hardwareSpecList.size()]));

      return configSpec;
   }
}
