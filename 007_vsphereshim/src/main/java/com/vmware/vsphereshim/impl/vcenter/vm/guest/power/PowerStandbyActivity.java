/*
 * Asks the guest operating system of one VM to enter standby and reports the outcome as this
 * activity's result. phaseBegin resolves vmId to a VM managed object reference, starts the
 * asynchronous standbyGuest call and registers its future under the STANDBY_VM key.
 * phaseOnStandbyComplete, returned by phaseBegin as the next phase, fetches that future by the
 * same key. Success finishes with no error, while a Vim fault is mapped by getVapiErrorForStandby
 * to a vAPI error that names vmId where the fault type allows it.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.power;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.AlreadyInDesiredState;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.ToolsUnavailable;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class PowerStandbyActivity extends SimpleActivity<Void> {

   /**
    * Instance obtained from Phases.of, used by phaseBegin to name phaseOnStandbyComplete as its
    * successor.
    */
   private static final PowerStandbyActivity PHASES = Phases.of(PowerStandbyActivity.class);

   /**
    * Must match between registerFuture in phaseBegin and getFutureResult in
    * phaseOnStandbyComplete, or the result cannot be found.
    */
   private static final String STANDBY_VM = "standbyVm";
   private static final String MONITOR_STANDBY_VM = "monitorStandbyVm";

   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(PowerStandbyActivity.class);

   /**
    * Populated only by the four-argument constructor; the no-argument constructor leaves them
    * null, and phaseBegin dereferences vlsiUtil, vlsiClient and vmId.
    */
   private String vmId;
   private VlsiUtil vlsiUtil;
   private Client vlsiClient;

   public PowerStandbyActivity() {
   }

   public PowerStandbyActivity(VlsiUtil vlsiUtil, Client vlsiClient,
         ExecutionContext executionContext, String vmId) {
      // The parent receives a handle taken from the execution context and a newly generated entity
      // id.
      super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());
      this.vlsiUtil = vlsiUtil;
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   public Phase phaseBegin() {

      // The vAPI identifier is converted to a managed object id before the reference is built.
      ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vlsiUtil.idToMoid(vmId), null);
      VirtualMachine virtualMachine = vlsiClient.createStub(VirtualMachine.class, vmMoref);

      // standbyGuest reports completion or a fault through this future, so the outcome is read
      // only in the following phase.
      Future<Void> f = new BlockingFuture<Void>();
      logger.debug("Invoking Vim vm.standbyGuest");

      virtualMachine.standbyGuest(f);
      registerFuture(STANDBY_VM, f);
      return PHASES.phaseOnStandbyComplete();
   }

   public Phase phaseOnStandbyComplete() {
      try {
         logger.debug("getting result for Vim vm.standbyGuest");
         // The Void value is ignored; a fault surfaces as ExecutionException whose cause is the
         // Vim fault.
         getFutureResult(STANDBY_VM);
      } catch (ExecutionException e) {
         logger.debug("fault for Vim vm.standbyGuest {}", e.getCause());
         return finish(getVapiErrorForStandby(e.getCause()));
      }
      logger.debug("Standby Complete");
      return finish();
   }

   /**
    * Checks the fault type in order and returns the error for the first match; NotAuthenticated
    * and the fallback are the only cases that do not pass vmId.
    */
   private com.vmware.vapi.std.errors.Error getVapiErrorForStandby(Throwable t) {
      if (t instanceof ManagedObjectNotFound) {
         return ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t, NotFound.class,
               "com.vmware.api.vcenter.vm.not_found", vmId);
      } else if (t instanceof TaskInProgress) {
         return ErrorLib.convertVimToVapiError((TaskInProgress) t, ResourceBusy.class,
               "com.vmware.api.vcenter.vm.guest.power.busy", vmId);
      } else if (t instanceof ToolsUnavailable) {
         return ErrorLib.convertVimToVapiError((ToolsUnavailable) t,
               ServiceUnavailable.class, "com.vmware.api.vcenter.vm.guest.power.tools_not_running",
               vmId);
      } else if (t instanceof InvalidPowerState) {
         InvalidPowerState ex = (InvalidPowerState) t;
         // The mapping is the reverse of shutdown: a suspended VM is already in the desired state,
         // while any other existing state, for example poweredOff, gives NotAllowedInCurrentState
         // with the not_running message.
         if (ex.getExistingState() == VirtualMachine.PowerState.suspended) {
            return ErrorLib.convertVimToVapiError((InvalidPowerState) t,
                  AlreadyInDesiredState.class,
                  "com.vmware.api.vcenter.vm.guest.power.already_suspended", vmId);
         } else {
            return ErrorLib.convertVimToVapiError((InvalidPowerState) t,
                  NotAllowedInCurrentState.class,
                  "com.vmware.api.vcenter.vm.guest.power.not_running", vmId);
         }
      } else if (t instanceof NotSupported) {
         return ErrorLib.convertVimToVapiError((NotSupported) t, Unsupported.class,
               "com.vmware.api.vcenter.vm.guest.power.unsupported", vmId);
      } else if (t instanceof NotAuthenticated) {
         return ErrorLib.createUnauthenticated();
      } else {
         // Any cause not matched above, including one that is not a Vim fault, becomes a generic
         // error with this single message and null data.
         LocalizableMessage msg = messageFactory
               .getLocalizableMessage("com.vmware.api.vcenter.error");
         return new com.vmware.vapi.std.errors.Error(Arrays.asList(msg), null);
      }
   }

}
