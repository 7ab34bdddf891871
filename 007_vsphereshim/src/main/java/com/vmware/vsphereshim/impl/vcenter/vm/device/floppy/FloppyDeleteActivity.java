/*
 * Removes one floppy from a VM, found by the id stored as the activity's entity id. The phases
 * read the VM config, look up the floppy among its devices, submit a reconfigure with a remove
 * spec, monitor the returned task and finish without a value once it completes. When no floppy
 * matches, the activity finishes at once with a NotFound error and sends no reconfigure. Each
 * phase registers a future under a key that the next phase reads.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.floppy;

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
public class FloppyDeleteActivity extends SimpleActivity<Void> {

   private final static Logger logger =
         LoggerFactory.getLogger(FloppyDeleteActivity.class);

   private static final FloppyDeleteActivity PHASES
         = Phases.of(FloppyDeleteActivity.class);
   private static final String GET_CONFIG_INFO = "getConfigInfo";
   private static final String RECONFIG_VM = "reconfigVm";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   @Autowired
   private FloppyHelper floppyHelper;

   private Client vlsiClient;
   private String vmId;
   private ManagedObjectReference vmMoref;

   public FloppyDeleteActivity(Client vlsiClient, String vmId, String floppyId) {
      // The floppy id is kept only as the entity id, and phaseReconfigureVm reads it back with
      // getEntityId().
      super(VapiUtil.newHandle(), floppyId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   @Override
   public Phase phaseBegin() {
      // Built once here and reused to create the stub for the reconfigure.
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
      String floppyId = getEntityId();

      // The lookup runs against the device list just read, so it reflects the VM's current
      // hardware.
      VirtualDevice floppy = floppyHelper.findFloppyById(
              configInfo.getHardware().getDevice(), floppyId);

      // A missing floppy ends the activity with NotFound, given the floppy and VM ids as
      // arguments, and no task is started.
      if (floppy == null) {
         logger.debug("No floppy with ID {} found on virtual machine with ID {}.",
                      floppyId, vmId);
         return finish(VapiErrorBuilder.build(
                 NotFound.class,
                 "com.vmware.api.vcenter.vm.device.not_found",
                 floppyId, vmId));
      } else {
         // The spec carries exactly one device change, the removal of this floppy.
         ConfigSpec configSpec = createDeleteSpec(floppy);
         VirtualMachine targetVm =
                 vlsiClient.createStub(VirtualMachine.class, vmMoref);

         Future<ManagedObjectReference> future = new BlockingFuture<>();
         logger.debug("Reconfiguring VM {}", targetVm.getName());
         targetVm.reconfigure(configSpec, future);
         registerFuture(RECONFIG_VM_TASK, future);
         return PHASES.phaseOnReconfigureTaskAvailable();
      }
   }

   public Phase phaseOnReconfigureTaskAvailable() {
      ManagedObjectReference taskMoRef
         = getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Task Moref = {}", taskMoRef);
      // reconfigure returns only a task reference; monitorTask gives the future that completes
      // with the task.
      java.util.concurrent.Future<ManagedObjectReference> taskFuture
         = vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(RECONFIG_VM, taskFuture);
      return PHASES.phaseOnReconfigureVmComplete();
   }

   public Phase phaseOnReconfigureVmComplete() {
      // Throw any exceptions
      getUncheckedFutureResult(RECONFIG_VM);

      // Reached only when the monitored task future resolved without throwing, so the removal has
      // been applied.
      return finish();
   }

   private ConfigSpec createDeleteSpec(VirtualDevice floppy) {
      ConfigSpec configSpec = new ConfigSpec();
      List<VirtualDeviceSpec> hardwareSpecList =
            new ArrayList<VirtualDeviceSpec>();

      // The helper builds the remove spec from the device object that was found, not from its id
      // alone.
      VirtualDeviceSpec deviceSpec =
            floppyHelper.createDeviceRemoveSpec(floppy);
      hardwareSpecList.add(deviceSpec);

      configSpec.setDeviceChange(hardwareSpecList.toArray(
              new VirtualDeviceSpec[hardwareSpecList.size()]));
      return configSpec;
   }
}
