/*
 * Serves the create-console-ticket request by making a VLSI client for the call, building a
 * TicketsCreateActivity from the request's execution context, VM id and spec, and submitting it to
 * the injected executor. A callback built from asyncContext and errorUtil receives the activity's
 * result.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.console.tickets;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.console.TicketsProvider;
import com.vmware.vcenter.vm.console.TicketsTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.springframework.beans.factory.annotation.Autowired;

public class TicketsImpl implements TicketsProvider {

   @Autowired
   private SimpleActivityExecutor executor;
   @Autowired
   private ErrorUtil errorUtil;
   private VapiUtil vapiUtil;
   private VlsiUtil vlsiUtil;

   public TicketsImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
      this.vlsiUtil = vlsiUtil;
      this.vapiUtil = vapiUtil;
   }

   @Override
   public void create(String vm, TicketsTypes.CreateSpec spec, AsyncContext<TicketsTypes.Summary> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      // When no client is created, nothing is submitted and this method does nothing further with
      // asyncContext.
      if (vlsiClient == null) {
         return;
      }
      ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();
      TicketsCreateActivity activity = new TicketsCreateActivity(vlsiUtil, vlsiClient, vapiUtil,
            executionContext, vm, spec);
      // The executor runs the activity's phases, and the callback receives its final result or
      // error.
      ListenableFuture<TicketsTypes.Summary> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
   }
}
