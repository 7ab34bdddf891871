/*
 * Suspends one virtual machine in three phases: start the suspend, hand the returned task
 * reference to vcTaskMonitor, then wait for the task to end. Futures pass between phases under the
 * SUSPEND_VM and MONITOR_SUSPEND_VM keys. A failure in the second or third phase ends the activity
 * with an error from getVapiErrorForSuspend.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.power;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VLSILib;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class SuspendActivity extends SimpleActivity<Void> {

   /**
    * Successor phases are named by calling their methods on this instance from Phases.of.
    */
   private static final SuspendActivity PHASES = Phases.of(SuspendActivity.class);

   private static final String VIRTUAL_MACHINE_MO_TYPE  = "VirtualMachine";

   private static final String SUSPEND_VM= "suspendVm";
   private static final String MONITOR_SUSPEND_VM = "monitorSuspendVm";

   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

   private static final Logger logger = LoggerFactory.getLogger(SuspendActivity.class);

   /**
    * The constructor does not set this field; it must be filled by field injection before
    * phaseOnSuspendTaskReturn dereferences it.
    */
   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   private Client vlsiClient;
   private String vmId;

   public SuspendActivity(Client vlsiClient, String vmId) {
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   /**
    * The stub call does not block, so faults from the suspend request appear only when the next
    * phase reads SUSPEND_VM.
    */
   public Phase phaseBegin() {
      VirtualMachine virtualMachine = VLSILib.createStub(vlsiClient, vmId, VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);
      Future<ManagedObjectReference> f = new BlockingFuture<>();
      logger.debug("Invoking Vim vm.suspend");
      virtualMachine.suspend(f);
      registerFuture(SUSPEND_VM, f);
      return PHASES.phaseOnSuspendTaskReturn();
   }

   public Phase phaseOnSuspendTaskReturn() {
      try {
         // The future's value is the task reference, not the suspend result; only monitoring the
         // task shows whether the VM actually suspended.
         ManagedObjectReference taskMoRef = getFutureResult(SUSPEND_VM);
         java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
         registerFuture(MONITOR_SUSPEND_VM, taskFuture);
      } catch (ExecutionException e) {
         // Both later phases share this mapping, so a fault raised while creating the task and the
         // same fault raised by the task give the same vAPI error.
         return finish(getVapiErrorForSuspend(e.getCause()));
      }
      return PHASES.phaseOnSuspendComplete();
   }

   public Phase phaseOnSuspendComplete() {
      try {
          // Only a thrown exception matters here; the Void value is ignored.
          getFutureResult(MONITOR_SUSPEND_VM);
      } catch (ExecutionException e) {
         return finish(getVapiErrorForSuspend(e.getCause()));
      }
      logger.debug("PowerOff Complete");
      return finish();
   }

   /**
    * Faults are checked by type in order; the matched branch's key gives the first message, and
    * ErrorLib appends the messages from the fault chain.
    */
   private com.vmware.vapi.std.errors.Error getVapiErrorForSuspend(final Throwable t) {
       if (t instanceof com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound) {
          return ErrorLib.convertVimToVapiError(
             (com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound) t,
             com.vmware.vapi.std.errors.NotFound.class,
             "com.vmware.api.vcenter.vm.not_found", vmId);
       } else if (t instanceof com.vmware.vim.binding.vim.fault.TaskInProgress) {
          return ErrorLib.convertVimToVapiError(
             (com.vmware.vim.binding.vim.fault.TaskInProgress) t,
             com.vmware.vapi.std.errors.ResourceBusy.class,
             "com.vmware.api.vcenter.vm.power.busy", vmId);
       } else if (t instanceof com.vmware.vim.binding.vim.fault.InvalidPowerState) {
          // InvalidPowerState is split by the VM's reported state: an already suspended VM gets
          // AlreadyInDesiredState, while any other state, such as poweredOff, gets
          // NotAllowedInCurrentState.
          com.vmware.vim.binding.vim.fault.InvalidPowerState ex =
             (com.vmware.vim.binding.vim.fault.InvalidPowerState) t;
          if (ex.getExistingState() == VirtualMachine.PowerState.suspended){
             return ErrorLib.convertVimToVapiError(
                ex, com.vmware.vapi.std.errors.AlreadyInDesiredState.class,
                "com.vmware.api.vcenter.vm.power.already_suspended");
          } else {
             return ErrorLib.convertVimToVapiError(
                ex, com.vmware.vapi.std.errors.NotAllowedInCurrentState.class,
                "com.vmware.api.vcenter.vm.power.cannot_suspend_powered_off_vm");
          }
       } else if (t instanceof com.vmware.vim.binding.vim.fault.NoDiskSpace) {
          // NoDiskSpace maps to UnableToAllocateResource, and its message takes no arguments.
          return ErrorLib.convertVimToVapiError(
             (com.vmware.vim.binding.vim.fault.NoDiskSpace) t,
             com.vmware.vapi.std.errors.UnableToAllocateResource.class,
             "com.vmware.api.vcenter.vm.power.no_disk_space");
       } else {
          // An unmatched or null cause falls back to a generic Error that carries one message and
          // nothing from the fault.
          LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.error");
          return new com.vmware.vapi.std.errors.Error(Arrays.asList(msg), null);
       }
   }
}
