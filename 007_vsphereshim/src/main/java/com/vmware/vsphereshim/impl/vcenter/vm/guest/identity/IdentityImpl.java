/*
 * Serves the vAPI guest identity get call without blocking. It obtains a VLSI client for the
 * request, wraps it with the VM id and execution context in an activity, and runs that on the
 * shared executor. A callback then completes the async context with the result or an error.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.identity;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.guest.IdentityProvider;
import com.vmware.vcenter.vm.guest.IdentityTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.springframework.beans.factory.annotation.Autowired;

public class IdentityImpl implements IdentityProvider {
   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private ErrorUtil errorUtil;

   private VapiUtil vapiUtil;
   private VlsiUtil vlsiUtil;

   /**
    * Only the two utilities come through the constructor. The executor and errorUtil are
    * field-injected afterwards, so get depends on that injection having happened.
    */
   public IdentityImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
      this.vlsiUtil = vlsiUtil;
      this.vapiUtil = vapiUtil;
   }

   public void get(
      String vm,
      AsyncContext<IdentityTypes.Info> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      // With no client, nothing is submitted and this method does not touch the async context
      // itself.
      if (vlsiClient == null) {
         return;
      }

      ExecutionContext executionContext
         = asyncContext.getInvocationContext().getExecutionContext();

      IdentityGetActivity activity = new IdentityGetActivity(
         vlsiUtil, vlsiClient, executionContext, vm);
      // The callback, not this method, completes asyncContext once the activity finishes.
      ListenableFuture<IdentityTypes.Info> future = executor.submit(activity);
      Futures.addCallback(future,
         new ActivityFutureCallback<IdentityTypes.Info>(asyncContext, errorUtil));
   }
}
