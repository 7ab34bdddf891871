/*
 * Removes one parallel port from a virtual machine. The first phase fetches the VM configuration.
 * The next phase looks up the port whose id is the activity's entity id: if none matches, the
 * activity finishes with a NotFound error and nothing is changed. Otherwise it submits a
 * reconfigure holding one remove spec. The task reference is then passed to the task monitor, and
 * the activity finishes once the monitored result has been read. vmMoref, set in phaseBegin, is
 * reused when the second stub is built.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.parallel;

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

@TransientActivity
public class ParallelDeleteActivity extends SimpleActivity<Void> {
   private static final Logger logger =
         LoggerFactory.getLogger(ParallelDeleteActivity.class);

   private static final ParallelDeleteActivity PHASES =
         Phases.of(ParallelDeleteActivity.class);

   // Future names
   private static final String GET_CONFIG_INFO = "getConfigInfo";
   private static final String RECONFIG_VM = "reconfigVm";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";

   @Autowired private VcTaskMonitor vcTaskMonitor;
   @Autowired private ParallelHelper parallelHelper;
   private Client vlsiClient;
   private String vmId;

   private ManagedObjectReference vmMoref;

   public ParallelDeleteActivity(Client vlsiClient,
                               String vmId,
                               String parallelId) {
      // The port id is kept as the entity id and read back with getEntityId in phaseReconfigureVm.
      super(VapiUtil.newHandle(), parallelId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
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
      String parallelId = (String) getEntityId();

      // The lookup runs over the devices of the config just fetched, so it matches the VM's state
      // before this change.
      VirtualDevice parallel = parallelHelper.findParallelById(configInfo.getHardware()
            .getDevice(), parallelId);

      // With no match the activity ends here with NotFound, using the port id and the VM id as
      // message arguments, and reconfigure is never called.
      if (parallel == null) {
         logger.debug("No parallel port with ID {} found on virtual machine " +
               "with ID {}.", parallelId, vmId);
         return finish(
               VapiErrorBuilder.build(
                     NotFound.class,
                     "com.vmware.api.vcenter.vm.device.not_found", parallelId,
                     vmId));
      }

      // The device object found above is passed on as is, so the remove spec refers to the device
      // as the server reported it.
      ConfigSpec configSpec = createDeleteSpec(parallel);

      VirtualMachine targetVm =
            vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ManagedObjectReference> future =
            new BlockingFuture<ManagedObjectReference>();

      logger.debug("Reconfiguring VM {}", targetVm.getName());
      // Starts the change only; the future yields the task reference that the next phase hands to
      // the monitor.
      targetVm.reconfigure(configSpec, future);

      registerFuture(RECONFIG_VM_TASK, future);
      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   public Phase phaseOnReconfigureTaskAvailable() {
      ManagedObjectReference taskMoRef =
            getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Task Moref = {}", taskMoRef);

      // The completion future is registered under RECONFIG_VM, which the final phase reads.
      java.util.concurrent.Future<ManagedObjectReference> taskFuture =
            vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(RECONFIG_VM, taskFuture);
      return PHASES.phaseOnReconfigureVmComplete();
   }

   public Phase phaseOnReconfigureVmComplete() {
      // The value is unused; reading it ties the finish to the monitored task having produced a
      // result.
      getUncheckedFutureResult(RECONFIG_VM);
      return finish();
   }

   private ConfigSpec createDeleteSpec(VirtualDevice parallel) {

      ConfigSpec configSpec = new ConfigSpec();

      List<VirtualDeviceSpec> hardwareSpecList =
            new ArrayList<VirtualDeviceSpec>();

      // Exactly one remove spec is built, so each run removes at most one device.
      VirtualDeviceSpec deviceSpec = parallelHelper.createDeviceRemoveSpec(parallel);
      hardwareSpecList.add(deviceSpec);

      configSpec.setDeviceChange(hardwareSpecList.toArray(
            new VirtualDeviceSpec[hardwareSpecList.size()]));

      return configSpec;
   }
}
