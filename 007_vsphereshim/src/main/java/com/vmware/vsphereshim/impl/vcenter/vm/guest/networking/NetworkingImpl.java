/*
 * Serves the vAPI guest networking get call by running NetworkingGetActivity on the injected
 * executor. get creates a VLSI client for the request and builds the activity from the client, the
 * request's execution context and the vm id. It submits the activity and attaches a callback tied
 * to the async context, which is how the result or error reaches the caller. executor and
 * errorUtil are field-injected by Spring, so get needs a container-managed instance.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.networking;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.guest.NetworkingProvider;
import com.vmware.vcenter.vm.guest.NetworkingTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.springframework.beans.factory.annotation.Autowired;

public class NetworkingImpl implements NetworkingProvider {

   @Autowired
   private SimpleActivityExecutor executor;
   @Autowired
   private ErrorUtil errorUtil;

   private VapiUtil vapiUtil;
   private VlsiUtil vlsiUtil;

   /**
    * Constructor for NetworkingImpl.
    *
    * @param vlsiUtil converts MoIDs to ids and vice-versa and VLSI errors to VAPI errors
    * @param vapiUtil converts from VAPI utilities to Internal utilities
    */
   public NetworkingImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
      this.vlsiUtil = vlsiUtil;
      this.vapiUtil = vapiUtil;
   }

   @Override
   public void get(String vm, AsyncContext<NetworkingTypes.Info> asyncContext) {

      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      // Without a client, no activity is created or submitted and no callback is attached.
      if (vlsiClient == null) {
         return;
      }

      ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();

      NetworkingGetActivity activity = new NetworkingGetActivity(vlsiUtil, vlsiClient,
            executionContext, vm);
      // submit returns at once with a future; the activity's phases run under the executor.
      ListenableFuture<NetworkingTypes.Info> future = executor.submit(activity);
      // The callback receives both asyncContext and errorUtil, and get itself returns nothing, so
      // the activity's Info or failure reaches the caller only through this callback.
      Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
   }
}
