/*
 * Resets one virtual machine as a chain of three phases and turns vSphere faults into vAPI errors.
 * The first phase builds a VirtualMachine stub from the client and id, starts the reset and
 * registers its future under RESET_VM. The second reads that future, which holds the reset task's
 * reference, and registers a monitor future for the task under MONITOR_RESET_VM. The third waits
 * on that result and finishes with no value, and a failure in either later phase ends the activity
 * with the error from getVapiErrorForReset.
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
public class ResetActivity extends SimpleActivity<Void> {

   /**
    * Each phase names its successor by calling the successor's method on this shared instance from
    * Phases.of, not on this.
    */
   private static final ResetActivity PHASES = Phases.of(ResetActivity.class);

   private static final String VIRTUAL_MACHINE_MO_TYPE  = "VirtualMachine";

   /**
    * These keys pair each registerFuture with the getFutureResult that reads it, so both sides
    * must use the same constant.
    */
   private static final String RESET_VM= "resetVm";
   private static final String MONITOR_RESET_VM = "monitorResetVm";

   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

   private static final Logger logger = LoggerFactory.getLogger(ResetActivity.class);

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   private Client vlsiClient;
   private String vmId;

   /**
    * Each activity gets a fresh handle and entity id from VapiUtil; the client and VM id are only
    * stored here for the phases to use.
    */
   public ResetActivity(Client vlsiClient, String vmId) {
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   /**
    * The reset call only sends the request, so nothing is read here and any fault from it surfaces
    * when the next phase reads RESET_VM.
    */
   public Phase phaseBegin() {
      VirtualMachine virtualMachine = VLSILib.createStub(vlsiClient, vmId, VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);
      Future<ManagedObjectReference> f = new BlockingFuture<>();
      logger.debug("Invoking Vim vm.reset");
      virtualMachine.reset(f);
      registerFuture(RESET_VM, f);
      return PHASES.phaseOnResetTaskReturn();
   }

   /**
    * A successful reset future only means a task was created; the task's own outcome is tracked by
    * vcTaskMonitor, so the two futures can fail separately.
    */
   public Phase phaseOnResetTaskReturn() {
      try {
         ManagedObjectReference taskMoRef = getFutureResult(RESET_VM);
         java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
         registerFuture(MONITOR_RESET_VM, taskFuture);
      } catch (ExecutionException e) {
         // The cause is unwrapped so that the fault type, not ExecutionException, selects the
         // mapping.
         return finish(getVapiErrorForReset(e.getCause()));
      }
      return PHASES.phaseOnResetComplete();
   }

   public Phase phaseOnResetComplete() {
      try {
         // The Void value is discarded; only an exception from the monitored task matters.
         getFutureResult(MONITOR_RESET_VM);
      } catch (ExecutionException e) {
         return finish(getVapiErrorForReset(e.getCause()));
      }
      logger.debug("Reset Complete");
      return finish();
   }

   /**
    * Faults are matched by type in a fixed order, and ErrorLib puts the message for the given key
    * first, followed by messages from the fault and its causes. For example TaskInProgress becomes
    * ResourceBusy with the power.busy message carrying vmId; only NotFound and ResourceBusy pass
    * vmId.
    */
   private com.vmware.vapi.std.errors.Error getVapiErrorForReset(final Throwable t) {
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
          return ErrorLib.convertVimToVapiError(
             (com.vmware.vim.binding.vim.fault.InvalidPowerState) t,
             com.vmware.vapi.std.errors.NotAllowedInCurrentState.class,
             "com.vmware.api.vcenter.vm.power.cannot_reset_powered_off_vm");
       } else if (t instanceof com.vmware.vim.binding.vmodl.fault.NotSupported) {
          return ErrorLib.convertVimToVapiError(
             (com.vmware.vim.binding.vmodl.fault.NotSupported) t,
             com.vmware.vapi.std.errors.Unsupported.class,
             "com.vmware.api.vcenter.vm.power.marked_as_template");
       } else if (t instanceof com.vmware.vim.binding.vmodl.fault.NotEnoughLicenses) {
          return ErrorLib.convertVimToVapiError(
             (com.vmware.vim.binding.vmodl.fault.NotEnoughLicenses) t,
             com.vmware.vapi.std.errors.UnableToAllocateResource.class,
             "com.vmware.api.vcenter.vm.power.not_enough_licenses");
       } else {
          // Any other cause, including a null one, yields a generic Error with one message and no
          // fault details.
          LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.error");
          return new com.vmware.vapi.std.errors.Error(Arrays.asList(msg), null);
       }
   }
}
