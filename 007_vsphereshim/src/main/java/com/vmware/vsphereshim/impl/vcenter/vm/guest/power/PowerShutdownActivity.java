/*
 * Asks the guest operating system of one VM to shut down and reports the outcome as this
 * activity's result. phaseBegin resolves vmId to a VM managed object reference, starts the
 * asynchronous shutdownGuest call and stores its future under the SHUTDOWN_VM key.
 * phaseOnShutdownComplete, which phaseBegin returns as the next phase, reads that future by the
 * same key. On success the activity finishes with no error; if the call faults,
 * getVapiErrorForShutdown turns the Vim fault into a vAPI error before finishing.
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

/**
 * Powers off a VM through VMTools. Similar to standby, this involves 2 steps: call API and monitor
 * the result. If the documented preconditions for shutdown are not satisfied then it will fail with
 * errors.
 */
@TransientActivity
public class PowerShutdownActivity extends SimpleActivity<Void> {

   /**
    * Instance obtained from Phases.of, through which phaseBegin names phaseOnShutdownComplete as
    * the phase to run next.
    */
   private static final PowerShutdownActivity PHASES = Phases.of(PowerShutdownActivity.class);

   /**
    * Key shared by registerFuture in phaseBegin and getFutureResult in phaseOnShutdownComplete;
    * both must use the same string or the second phase cannot find the call's result.
    */
   private static final String SHUTDOWN_VM = "shutdownVm";

   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(PowerShutdownActivity.class);

   /**
    * These three fields are set only by the four-argument constructor; the no-argument constructor
    * leaves them null, and phaseBegin dereferences vlsiUtil, vlsiClient and vmId.
    */
   private String vmId;
   private VlsiUtil vlsiUtil;
   private Client vlsiClient;

   public PowerShutdownActivity() {
   }

   public PowerShutdownActivity(VlsiUtil vlsiUtil, Client vlsiClient,
         ExecutionContext executionContext, String vmId) {
      // The parent receives a handle taken from the vAPI execution context and a freshly generated
      // entity id.
      super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());
      this.vlsiUtil = vlsiUtil;
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   public Phase phaseBegin() {

      // The vAPI identifier is first converted to a managed object id, and the reference built
      // from it is what the stub below is bound to.
      ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vlsiUtil.idToMoid(vmId), null);
      VirtualMachine virtualMachine = vlsiClient.createStub(VirtualMachine.class, vmMoref);

      // shutdownGuest writes its completion or fault into this future instead of returning a
      // value, so the result is collected in the next phase.
      Future<Void> f = new BlockingFuture<Void>();
      logger.debug("Invoking Vim vm.shutdownGuest");

      virtualMachine.shutdownGuest(f);
      registerFuture(SHUTDOWN_VM, f);
      return PHASES.phaseOnShutdownComplete();
   }

   public Phase phaseOnShutdownComplete() {
      try {
         logger.debug("getting result for Vim vm.shutdownGuest");
         // The Void result is discarded; all that matters is whether the call raised a fault,
         // which arrives wrapped in ExecutionException with the Vim fault as its cause.
         getFutureResult(SHUTDOWN_VM);
      } catch (ExecutionException e) {
         logger.debug("fault for Vim vm.shutdownGuest {}", e.getCause());
         return finish(getVapiErrorForShutdown(e.getCause()));
      }
      logger.debug("Shutdown Complete");
      return finish();
   }

   /**
    * Returns the error for the first matching instanceof branch; every branch except
    * NotAuthenticated and the fallback passes vmId into its message.
    */
   private com.vmware.vapi.std.errors.Error getVapiErrorForShutdown(Throwable t) {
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
         // A suspended VM maps to NotAllowedInCurrentState; any other existing state, for example
         // poweredOff, maps to AlreadyInDesiredState with the already_powered_off message.
         if (ex.getExistingState() == VirtualMachine.PowerState.suspended) {
            return ErrorLib.convertVimToVapiError((InvalidPowerState) t,
                  NotAllowedInCurrentState.class,
                  "com.vmware.api.vcenter.vm.guest.power.suspended", vmId);
         } else {
            return ErrorLib.convertVimToVapiError((InvalidPowerState) t,
                  AlreadyInDesiredState.class,
                  "com.vmware.api.vcenter.vm.guest.power.already_powered_off", vmId);
         }
      } else if (t instanceof NotSupported) {
         return ErrorLib.convertVimToVapiError((NotSupported) t, Unsupported.class,
               "com.vmware.api.vcenter.vm.guest.power.unsupported", vmId);
      } else if (t instanceof NotAuthenticated) {
         return ErrorLib.createUnauthenticated();
      } else {
         // Any other cause, including one that is not a Vim fault, yields a generic error carrying
         // only this message and null data.
         LocalizableMessage msg = messageFactory
               .getLocalizableMessage("com.vmware.api.vcenter.error");
         return new com.vmware.vapi.std.errors.Error(Arrays.asList(msg), null);
      }
   }
}
