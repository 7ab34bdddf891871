/*
 * Serves the vAPI memory get and update operations for a VM by running them as activities. Each
 * call creates a client from the request context, builds a MemoryGetActivity or
 * MemoryUpdateActivity, and submits it to the shared executor. It then attaches a callback that
 * delivers the activity's result or error to the AsyncContext, so the methods return before the
 * work completes.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.hardware.memory;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.hardware.MemoryProvider;
import com.vmware.vcenter.vm.hardware.MemoryTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.springframework.beans.factory.annotation.Autowired;

public class MemoryImpl implements MemoryProvider {

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private ErrorUtil errorUtil;

   private VapiUtil vapiUtil;
   private VlsiUtil vlsiUtil;

   public MemoryImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
      this.vlsiUtil = vlsiUtil;
      this.vapiUtil = vapiUtil;
   }

   @Override
   public void get(String vm, AsyncContext<MemoryTypes.Info> asyncContext) {

      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      // A null client means no activity is submitted and nothing is delivered to asyncContext from
      // this method.
      if (vlsiClient == null) {
         return;
      }

      MemoryGetActivity activity = new MemoryGetActivity(vlsiClient, vm);
      ListenableFuture<MemoryTypes.Info> future = executor.submit(activity);
      // The callback pairs the context with errorUtil so that the activity's outcome, success or
      // failure, reaches the caller through the context.
      Futures.addCallback(future,
            new ActivityFutureCallback<MemoryTypes.Info>(asyncContext, errorUtil));
   }

   @Override
   public void update(String vm, MemoryTypes.UpdateSpec spec, AsyncContext<Void> asyncContext) {

      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      MemoryUpdateActivity activity = new MemoryUpdateActivity
            (vlsiClient, vm, spec);
      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future,
            new ActivityFutureCallback<Void>(asyncContext, errorUtil));
   }

}
