/*
 * Disconnects a host from vCenter as a chain of phases and finishes with no value. The host's
 * runtime info is read first, so a missing host reports NotFound and an already disconnected host
 * reports AlreadyInDesiredState without starting a task. Otherwise disconnect is called on the
 * host stub kept in a field, and its task is watched by the injected task monitor. The activity
 * finishes once that task completes, and other failures at any step become a generic error.
 */
package com.vmware.vsphereshim.impl.vcenter.host;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.AlreadyInDesiredState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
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
public class DisconnectActivity extends
      SimpleActivity<Void> {

   private static final DisconnectActivity PHASES = Phases
         .of(DisconnectActivity.class);

   private static final String HOST_MO_TYPE = "HostSystem";

   private static final String DISCONNECT_HOST = "DisconnectHost";
   private static final String MONITOR_DISCONNECT_HOST_TASK = "MonitorDisconnectHostTask";
   private static final String GET_RUNTIME_INFO = "GetRuntimeInfo";

   private static final LocalizableMessageFactory messageFactory = MessageLib
         .getMessageFactory();
   private static final Logger logger = LoggerFactory
         .getLogger(DisconnectActivity.class);

   private Client vlsiClient;
   /**
    * Injected rather than passed to the constructor; phaseOnDisconnectTaskReturn needs it set.
    */
   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   private String hostId;
   /**
    * Created in phaseBegin and reused by phaseDisconnect, so phaseBegin must run first.
    */
   private HostSystem host;

   /**
    * Instantiates a new disconnect activity.
    *
    * @param vlsiClient
    *           the vlsi client
    * @param hostId
    *           the host id
    */
   public DisconnectActivity(Client vlsiClient,
         String hostId) {
      super(VapiUtil.newHandle(),
            VapiUtil.newEntityId());
      this.vlsiClient = vlsiClient;
      this.hostId = hostId;
   }

   public Phase phaseBegin() {
      this.host = VLSILib.createStub(vlsiClient,
            hostId,
            HOST_MO_TYPE,
            HostSystem.class);
      Future<RuntimeInfo> f = new BlockingFuture<RuntimeInfo>();
      this.host.getRuntime(f);
      registerFuture(GET_RUNTIME_INFO, f);
      return PHASES.phaseDisconnect();
   }

   public Phase phaseDisconnect() {
      RuntimeInfo runtimeInfo;
      try {
         runtimeInfo = getFutureResult(GET_RUNTIME_INFO);
      } catch (ExecutionException e) {
         Throwable t = e.getCause();
         // Only ManagedObjectNotFound gets a specific NotFound naming the host id.
         if (t instanceof ManagedObjectNotFound) {
            return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
                  NotFound.class,
                  "com.vmware.api.vcenter.host.not_found",
                  hostId));
         }
         return finish(ErrorLib.createError());
      }
      // Only the disconnected state ends early; connected or any other state goes on to
      // disconnect.
      if (runtimeInfo.connectionState == HostSystem.ConnectionState.disconnected) {
         LocalizableMessage msg = messageFactory.getLocalizableMessage(
               "com.vmware.api.vcenter.host.already_disconnected",
               hostId);
         return finish(new AlreadyInDesiredState(Arrays.asList(msg),
               null));
      }
      // Call disconnect on host stub
      Future<ManagedObjectReference> f = new BlockingFuture<ManagedObjectReference>();
      this.host.disconnect(f);
      registerFuture(DISCONNECT_HOST, f);
      return PHASES.phaseOnDisconnectTaskReturn();
   }

   public Phase phaseOnDisconnectTaskReturn() {
      ManagedObjectReference taskMoRef;
      try {
         taskMoRef = getFutureResult(DISCONNECT_HOST);
      } catch (ExecutionException e) {
         return finish(ErrorLib.createError());
      }
      // The task future's value is never used; only completion or failure matters in the next
      // phase.
      java.util.concurrent.Future<Void> taskFuture = this.vcTaskMonitor
            .monitorTask(taskMoRef);
      registerFuture(MONITOR_DISCONNECT_HOST_TASK, taskFuture);
      return PHASES.phaseOnDisconnectComplete();
   }

   public Phase phaseOnDisconnectComplete() {
      try {
         getFutureResult(MONITOR_DISCONNECT_HOST_TASK);
      } catch (ExecutionException e) {
         return finish(ErrorLib.createError());
      }
      // A successful task finishes with no value, matching the Void result type.
      return finish();
   }
}
