/*
 * Upgrades a VM's virtual hardware to a given version. phaseBegin converts the version to its VIM
 * string and starts upgradeVirtualHardware, the next phase monitors the returned task, and the
 * last one finishes once that task ends. Unlike the unchecked reads in the sibling activities,
 * both result reads here catch ExecutionException. An AlreadyUpgraded fault then becomes a vAPI
 * AlreadyInDesiredState error, and any other cause ends the activity unchanged.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.hardware;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.errors.AlreadyInDesiredState;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.HardwareTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.AlreadyUpgraded;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class HardwareUpgradeActivity extends SimpleActivity<Void> {
   private static final HardwareUpgradeActivity PHASES =
         Phases.of(HardwareUpgradeActivity.class);
   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger =
         LoggerFactory.getLogger(HardwareUpgradeActivity.class);

   private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";


   private static final String UPGRADE_VM =
         "upgradeVm";
   private static final String MONITOR_UPGRADE_VM =
         "monitorUpgradeVm";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   @Autowired
   private HardwareHelper hardwareHelper;

   private Client vlsiClient;
   private String vmId;
   /**
    * Target version; a null version converts to a null VIM string in phaseBegin.
    */
   private HardwareTypes.Version version;

   public HardwareUpgradeActivity(Client vlsiClient,
                                 String vmId,
                                 HardwareTypes.Version version) {
      super(VapiUtil.newHandle(), vmId);

      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.version = version;
   }

   @Override
   public Phase phaseBegin() {
      VirtualMachine virtualMachine =
            VlsiUtil.createStub(vlsiClient,
                                vmId,
                                VIRTUAL_MACHINE_MO_TYPE,
                                VirtualMachine.class);

      // Converts e.g. VMX_11 to "vmx-11", the form passed to the upgrade call.
      String vimVersion = hardwareHelper.toVimHardwareVersion(version);

      Future<ManagedObjectReference> f = new BlockingFuture<ManagedObjectReference>();
      virtualMachine.upgradeVirtualHardware(vimVersion, f);
      registerFuture(UPGRADE_VM, f);
      return PHASES.phaseOnReconfigureTaskReturn();
   }

   public Phase phaseOnReconfigureTaskReturn() {
      try {
         // Failures of the upgrade call surface here, failures of the task in
         // phaseOnReconfigureComplete; both paths map the cause the same way.
         ManagedObjectReference taskMoRef = (ManagedObjectReference) getFutureResult(UPGRADE_VM);
         java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
         registerFuture(MONITOR_UPGRADE_VM, taskFuture);
         return PHASES.phaseOnReconfigureComplete();
      } catch (ExecutionException e) {
         // getCause unwraps the future's failure so the VIM fault type can be matched.
         return finish(getVapiErrorForUpgrade(e.getCause()));
      }
   }

   public Phase phaseOnReconfigureComplete() {
      try {
         getFutureResult(MONITOR_UPGRADE_VM);
         return finish();
      } catch (ExecutionException e) {
         return finish(getVapiErrorForUpgrade(e.getCause()));
      }
   }

   /**
    * Maps only AlreadyUpgraded to AlreadyInDesiredState through ErrorLib; every other throwable,
    * including null, is returned as is.
    */
   private Throwable getVapiErrorForUpgrade(Throwable t) {
      if (t instanceof AlreadyUpgraded) {
         return ErrorLib.convertVimToVapiError((AlreadyUpgraded)t, AlreadyInDesiredState.class);
      }
      return t;
   }
}
