/*
 * Applies a hardware update spec to a VM by reconfiguring it. phaseBegin builds a ConfigSpec
 * holding only the scheduled-upgrade settings from the spec and starts the reconfigure call.
 * phaseOnReconfigureTaskReturn turns the returned task reference into a monitored future, and
 * phaseOnReconfigureComplete waits on that future before finishing. The two string keys link each
 * registered future to the phase that reads it, so the phases run strictly in that order.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.hardware;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.HardwareTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class HardwareUpdateActivity extends SimpleActivity<Void> {
   private static final HardwareUpdateActivity PHASES =
         Phases.of(HardwareUpdateActivity.class);
   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger =
         LoggerFactory.getLogger(HardwareUpgradeActivity.class);

   private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";


   /**
    * Key of the reconfigure call's own future, whose result is the task reference rather than the
    * task outcome.
    */
   private static final String RECONFIGURE_VM =
         "reconfigureVm";
   private static final String MONITOR_RECONFIGURE_VM =
         "monitorReconfigureVm";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   @Autowired
   private HardwareHelper hardwareHelper;

   private Client vlsiClient;
   private String vmId;
   private HardwareTypes.UpdateSpec spec;

   public HardwareUpdateActivity(Client vlsiClient,
                                 String vmId,
                                 HardwareTypes.UpdateSpec spec) {
      super(VapiUtil.newHandle(), vmId);

      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.spec = spec;
   }

   @Override
   public Phase phaseBegin() {
      VirtualMachine virtualMachine =
            VlsiUtil.createStub(vlsiClient,
                                vmId,
                                VIRTUAL_MACHINE_MO_TYPE,
                                VirtualMachine.class);

      ConfigSpec configSpec = new ConfigSpec();
      // A null spec leaves the ConfigSpec empty, so the VM is still reconfigured, just with no
      // changes from the spec.
      hardwareHelper.updateConfigSpecWithHardware(spec, configSpec);

      Future<ManagedObjectReference> f = new BlockingFuture<ManagedObjectReference>();
      virtualMachine.reconfigure(configSpec, f);
      registerFuture(RECONFIGURE_VM, f);
      return PHASES.phaseOnReconfigureTaskReturn();
   }

   public Phase phaseOnReconfigureTaskReturn() {
      ManagedObjectReference taskMoRef = (ManagedObjectReference) getUncheckedFutureResult(RECONFIGURE_VM);
      // The reconfigure call returns once the task exists; completion of the actual change is
      // tracked through this monitor future.
      java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(MONITOR_RECONFIGURE_VM, taskFuture);
      return PHASES.phaseOnReconfigureComplete();
   }

   public Phase phaseOnReconfigureComplete() {
      // The result is discarded; this read only ties finishing to the end of the monitored task.
      getUncheckedFutureResult(MONITOR_RECONFIGURE_VM);
      return finish();
   }
}
