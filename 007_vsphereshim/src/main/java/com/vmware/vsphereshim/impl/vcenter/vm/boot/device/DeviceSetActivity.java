/*
 * Replaces a virtual machine's boot device list with the given entries by reconfiguring the VM.
 * phaseBegin builds a ConfigSpec through BootHelper and starts the reconfigure call, whose future
 * yields a vCenter task reference. phaseOnReconfigureTaskReturn passes that reference to
 * VcTaskMonitor, and phaseOnReconfigureComplete reads the monitor's future and finishes with no
 * value. Each phase reads the future registered under the key set by the phase before it, so the
 * three phases must run in this order.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.boot.device;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.boot.DeviceTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.impl.vcenter.vm.boot.BootHelper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class DeviceSetActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(DeviceSetActivity.class);

   private static final DeviceSetActivity PHASES = Phases.of(DeviceSetActivity.class);

   private static final String RECONFIGURE_VM = "reconfigureVm";

   private static final String MONITOR_RECONFIGURE_VM = "monitorReconfigureVm";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   @Autowired
   private BootHelper bootHelper;

   private Client vlsiClient;
   private String vmId;
   /**
    * Entries as supplied by the caller; they are read only when BootHelper fills the ConfigSpec in
    * phaseBegin.
    */
   private List<DeviceTypes.Entry> bootableDeviceEntries;

   public DeviceSetActivity(Client vlsiClient, String vmId, List<DeviceTypes.Entry> entries) {
      super(VapiUtil.newHandle(), vmId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.bootableDeviceEntries = entries;
   }

   public Phase phaseBegin() {
      ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm =
            (VirtualMachine) this.vlsiClient.createStub(VirtualMachine.class, vmMoref);
      ConfigSpec configSpec = new ConfigSpec();
      this.bootHelper.updateConfigSpecWithBootableDevice(vmId, bootableDeviceEntries, configSpec);

      Future<ManagedObjectReference> f = new BlockingFuture<ManagedObjectReference>();
      // reconfigure completes with a task reference, not with the finished reconfiguration, which
      // is why a monitoring phase follows.
      targetVm.reconfigure(configSpec, f);
      registerFuture(RECONFIGURE_VM, f);

      return PHASES.phaseOnReconfigureTaskReturn();
   }

   public Phase phaseOnReconfigureTaskReturn() {
      ManagedObjectReference taskMoRef = getUncheckedFutureResult(RECONFIGURE_VM);
      java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(MONITOR_RECONFIGURE_VM, taskFuture);

      return PHASES.phaseOnReconfigureComplete();
   }

   public Phase phaseOnReconfigureComplete() {
      // The value is discarded; the read makes the activity finish only after the monitored task
      // has produced its result.
      getUncheckedFutureResult(MONITOR_RECONFIGURE_VM);
      return finish();
   }
}
