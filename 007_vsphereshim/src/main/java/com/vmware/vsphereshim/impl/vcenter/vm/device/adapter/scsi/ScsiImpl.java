/*
 * Exposes the vAPI SCSI adapter operations and runs each of them asynchronously. Every method
 * first builds a VLSI client from the call's async context and returns at once if that gives null.
 * Otherwise it wraps the arguments in the matching activity, submits it to the shared executor,
 * and attaches an ActivityFutureCallback that completes the context with the activity's result or
 * error. The constructor supplies the VLSI and vAPI utilities, while Spring injects the executor
 * and the error utility, so both must be wired before any operation runs. Only create also
 * receives a query factory derived from the call's context.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.scsi;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.hardware.adapter.ScsiProvider;
import com.vmware.vcenter.vm.hardware.adapter.ScsiTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ScsiImpl implements ScsiProvider {

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private ErrorUtil errorUtil;

   private VapiUtil vapiUtil;
   private VlsiUtil vlsiUtil;

   public ScsiImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
      this.vlsiUtil = vlsiUtil;
      this.vapiUtil = vapiUtil;
   }

   @Override
   public void list(String vm, AsyncContext<List<ScsiTypes.Summary>> ctx) {
      Client vlsiClient = vlsiUtil.createVlsiClient(ctx);
      // When no client is produced, nothing is submitted and this method does nothing further with
      // ctx.
      if (vlsiClient == null) {
         return;
      }

      ScsiListActivity activity = new ScsiListActivity(vlsiClient, vm);
      ListenableFuture<List<ScsiTypes.Summary>> future = executor.submit(activity);
      // The method returns before the activity finishes; ctx is completed later from the callback
      // on the future.
      Futures.addCallback(future, new ActivityFutureCallback(ctx, errorUtil));
   }

   @Override
   public void get(String vm, String adapter, AsyncContext<ScsiTypes.Info> ctx) {
      Client vlsiClient = vlsiUtil.createVlsiClient(ctx);
      if (vlsiClient == null) {
         return;
      }

      ScsiGetActivity activity = new ScsiGetActivity(vlsiClient, vm, adapter);
      ListenableFuture<ScsiTypes.Info> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(ctx, errorUtil));
   }

   @Override
   public void create(String vm, ScsiTypes.CreateSpec spec, AsyncContext<String> ctx) {
      Client vlsiClient = vlsiUtil.createVlsiClient(ctx);
      if (vlsiClient == null) {
         return;
      }

      ScsiCreateActivity activity = new ScsiCreateActivity(vlsiUtil,
                                                           vapiUtil.getQueryFactory(ctx),
                                                           vlsiClient, vm, spec);
      ListenableFuture<String> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(ctx, errorUtil));
   }

   @Override
   public void update(String vm, String adapter, ScsiTypes.UpdateSpec spec, AsyncContext<Void> ctx) {
      Client vlsiClient = vlsiUtil.createVlsiClient(ctx);
      if (vlsiClient == null) {
         return;
      }

      ScsiUpdateActivity activity = new ScsiUpdateActivity(vlsiClient, vm, adapter, spec);
      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(ctx, errorUtil));
   }

   @Override
   public void delete(String vm, String adapter, AsyncContext<Void> ctx) {
      Client vlsiClient = vlsiUtil.createVlsiClient(ctx);
      if (vlsiClient == null) {
         return;
      }

      ScsiDeleteActivity activity = new ScsiDeleteActivity(vlsiClient, vm, adapter);
      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(ctx, errorUtil));
   }
}
