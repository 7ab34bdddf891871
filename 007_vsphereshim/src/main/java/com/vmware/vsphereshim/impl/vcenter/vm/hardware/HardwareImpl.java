/*
 * Serves the vAPI hardware get, update and upgrade operations for a VM. Each method opens a VLSI
 * client for the request, wraps the work in the matching activity and submits it to the shared
 * activity executor. Each method returns immediately; the activity's result or failure reaches the
 * caller through an ActivityFutureCallback attached to the executor's future together with the
 * async context.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.hardware;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.HardwareProvider;
import com.vmware.vcenter.vm.HardwareTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.springframework.beans.factory.annotation.Autowired;

public class HardwareImpl implements
      HardwareProvider {
   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private ErrorUtil errorUtil;

   // A utility class to make establishing a VLSI connection more simple
   private VapiUtil vapiUtil;
   private VlsiUtil vlsiUtil;

   public HardwareImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
      this.vlsiUtil = vlsiUtil;
      this.vapiUtil = vapiUtil;
   }

   @Override
   public void get(String vm, AsyncContext<HardwareTypes.Info> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      // Without a client nothing is submitted, and this method sends nothing further to the async
      // context.
      if (vlsiClient == null) {
         return;
      }

      HardwareGetActivity activity = new HardwareGetActivity(vlsiClient, vm);

      ListenableFuture<HardwareTypes.Info> future = executor.submit(activity);
      // The callback is bound to this request's async context, so each call completes only its own
      // caller.
      Futures.addCallback(future, new ActivityFutureCallback<HardwareTypes.Info>(asyncContext, errorUtil));
   }


   @Override
   public void update(String vm, HardwareTypes.UpdateSpec spec, AsyncContext<Void> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }
      // The spec is passed through unchanged; HardwareUpdateActivity decides how it maps onto a
      // reconfigure.
      HardwareUpdateActivity activity =
            new HardwareUpdateActivity(vlsiClient, vm, spec);

      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<Void>(asyncContext, errorUtil));
   }

   @Override
   public void upgrade(String vm, HardwareTypes.Version version, AsyncContext<Void> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }
      HardwareUpgradeActivity activity =
            new HardwareUpgradeActivity(vlsiClient, vm, version);

      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<Void>(asyncContext, errorUtil));
   }
}
