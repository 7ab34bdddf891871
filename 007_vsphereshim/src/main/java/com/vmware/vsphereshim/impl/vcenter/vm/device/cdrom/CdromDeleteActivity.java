/*
 * Removes one CD-ROM drive from a virtual machine. phaseBegin requests the VM configuration.
 * phaseReconfigureVm finds the drive by the ID given to the constructor and submits a reconfigure
 * with a remove spec. phaseOnReconfigureTaskAvailable starts monitoring the returned task, and
 * phaseOnReconfigureVmComplete reads its outcome and finishes with no result. Results pass between
 * phases through futures under string keys, and vmMoref, set in phaseBegin, is reused for the
 * second stub.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.cdrom;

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
public class CdromDeleteActivity extends SimpleActivity<Void> {
   private static final Logger logger = LoggerFactory.getLogger(CdromDeleteActivity.class);
   private static final CdromDeleteActivity PHASES = Phases.of(CdromDeleteActivity.class);

   private static final String GET_CONFIG_INFO = "getConfigInfo";
   private static final String RECONFIG_VM = "reconfigVm";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;
   @Autowired
   private CdromHelper cdromHelper;

   private Client vlsiClient;
   private String vmId;
   private ManagedObjectReference vmMoref;

   public CdromDeleteActivity(Client vlsiClient, String vmId, String cdromId) {
      // The CD-ROM ID is stored as the entity ID and read back with getEntityId in
      // phaseReconfigureVm, rather than kept in a field of its own.
      super(VapiUtil.newHandle(), cdromId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   public Phase phaseBegin() {
      this.vmMoref = IdUtils.createVmMoRef(this.vmId, null);

      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);

      return PHASES.phaseReconfigureVm();
   }

   public Phase phaseReconfigureVm() {
      ConfigInfo configInfo = (ConfigInfo) getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo: {}", configInfo);

      String cdromId = getEntityId();
      VirtualDevice cdrom = cdromHelper.findCdromById(configInfo.getHardware().getDevice(), cdromId);
      // If no device matches, the activity finishes with NotFound carrying cdromId and vmId, and
      // no reconfigure request is sent.
      if (cdrom == null) {
         logger.debug("No CD-ROM with ID {} found on virtual machine with ID {}.", cdromId, vmId);
         return finish(
               VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.not_found",
               new Object[]{cdromId, vmId}));
      }

      ConfigSpec configSpec = createDeleteSpec(cdrom);

      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ManagedObjectReference> future = new BlockingFuture<>();
      logger.debug("Reconfiguring VM {}", targetVm.getName());
      targetVm.reconfigure(configSpec, future);
      registerFuture(RECONFIG_VM_TASK, future);

      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   public Phase phaseOnReconfigureTaskAvailable() {
      ManagedObjectReference taskMoRef = (ManagedObjectReference) getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Task Moref = {}", taskMoRef);

      // The reconfigure call yields only a task reference. This monitoring future is what the
      // final phase reads.
      final java.util.concurrent.Future<ManagedObjectReference> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(RECONFIG_VM, taskFuture);

      return PHASES.phaseOnReconfigureVmComplete();
   }

   public Phase phaseOnReconfigureVmComplete() {
      // The value is ignored; the call collects the task's outcome before the activity finishes.
      getUncheckedFutureResult(RECONFIG_VM);

      return finish();
   }

   /**
    * Wraps the helper's remove spec in a one-element deviceChange array.
    */
   private ConfigSpec createDeleteSpec(VirtualDevice cdrom) {
      ConfigSpec configSpec = new ConfigSpec();
      List<VirtualDeviceSpec> hardwareSpecList = new ArrayList<>();

      VirtualDeviceSpec deviceSpec = cdromHelper.createDeviceRemoveSpec(cdrom);
      hardwareSpecList.add(deviceSpec);

      configSpec.setDeviceChange(hardwareSpecList.toArray(new VirtualDeviceSpec[hardwareSpecList.size()]));
      return configSpec;
   }

}
