/*
 * Serves the floppy API calls for a VM by running each one as an activity. Every method follows
 * the same order: it obtains a VIM client for the request context and stops without submitting
 * anything if that client is null. It then builds the matching activity, submits it to the
 * executor and attaches an ActivityFutureCallback, so the context receives the future's success or
 * failure. List and get read device data through FloppyListActivity and FloppyGetActivity, and
 * create, update and delete use their own activities. Connect and disconnect share
 * DeviceConnectActivity and differ only in its final flag.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.floppy;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.hardware.FloppyProvider;
import com.vmware.vcenter.vm.hardware.FloppyTypes;
import com.vmware.vim.binding.vim.vm.device.VirtualFloppy;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceConnectActivity;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Floppy implementation
 */
public class FloppyImpl implements FloppyProvider {

   /**
    * Runs the submitted activities and hands back a ListenableFuture for each result.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Handed to every ActivityFutureCallback together with the request context.
    */
   @Autowired
   ErrorUtil errorUtil;

   @Autowired
   VlsiUtil vlsiUtil;

   @Override
   public void list(String vm, AsyncContext<List<FloppyTypes.Summary>> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      // A null client means no activity is submitted and nothing is set on asyncContext in this
      // method.
      if (vlsiClient == null) {
         return;
      }

      FloppyListActivity activity = new FloppyListActivity(vlsiClient, vm);
      ListenableFuture<List<FloppyTypes.Summary>> future = executor.submit(activity);
      // Futures.addCallback invokes the callback once the activity's future completes, whether
      // with a value or with an exception.
      Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
   }

   @Override
   public void get(String vm, String floppy,
         AsyncContext<FloppyTypes.Info> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      // The floppy ID passed here becomes the activity's entity ID, and the lookup by that key
      // happens inside the activity.
      FloppyGetActivity activity = new FloppyGetActivity(vlsiClient, vm, floppy);
      ListenableFuture<FloppyTypes.Info> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
   }

   @Override
   public void create(String vm, FloppyTypes.CreateSpec spec, AsyncContext<String> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      FloppyCreateActivity activity =  new FloppyCreateActivity(vlsiClient, vm, spec);
      ListenableFuture<String> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
   }

   @Override
   public void update(String vm, String floppy, FloppyTypes.UpdateSpec spec, AsyncContext<Void> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      // Update and delete resolve to Void, so the context learns only of success or of an error.
      FloppyUpdateActivity activity = new FloppyUpdateActivity(vlsiClient, vm, floppy, spec);
      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
   }

   @Override
   public void delete(String vm, String floppy, AsyncContext<Void> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      FloppyDeleteActivity activity = new FloppyDeleteActivity(vlsiClient, vm, floppy);
      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
   }

   @Override
   public void connect(String vm, String floppy, AsyncContext<Void> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      // true requests a connect; disconnect below passes false and otherwise uses the same
      // arguments.
      DeviceConnectActivity activity =
            new DeviceConnectActivity(vlsiClient, vm, floppy, VirtualFloppy.class, true);
      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
   }

   @Override
   public void disconnect(String vm, String floppy, AsyncContext<Void> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      DeviceConnectActivity activity =
            new DeviceConnectActivity(vlsiClient, vm, floppy, VirtualFloppy.class, false);
      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
   }
}
