/*
 * Serves the CD-ROM endpoints of a VM's hardware by turning each call into an activity that runs
 * off the calling thread. Every method first asks vlsiUtil for a client bound to the async context
 * and stops early when none comes back. Otherwise it builds the matching activity, submits it to
 * the shared executor and attaches a callback that carries the same context and errorUtil. The
 * method therefore returns at once, and the outcome reaches the caller when the future completes.
 * Connect and disconnect share one generic device activity, which is given VirtualCdrom as the
 * device type.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.cdrom;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.hardware.CdromProvider;
import com.vmware.vcenter.vm.hardware.CdromTypes;
import com.vmware.vim.binding.vim.vm.device.VirtualCdrom;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceConnectActivity;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of the {@link CdromProvider} interface.
 */
public class CdromImpl implements CdromProvider {

   /**
    * Runs each submitted activity and returns a Guava ListenableFuture for its result; all seven
    * operations go through this one executor.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Handed to every callback together with the async context.
    */
   @Autowired
   ErrorUtil errorUtil;

   @Autowired
   VlsiUtil vlsiUtil;

   @Override
   public void list(String vm, AsyncContext<List<CdromTypes.Summary>> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      // With a null client no activity is created and no callback is attached, so this method
      // sends nothing further to the context itself.
      if (vlsiClient == null) {
         return;
      }

      CdromListActivity activity = new CdromListActivity(vlsiClient, vm);
      // submit returns immediately; the summary list arrives later through the future.
      ListenableFuture<List<CdromTypes.Summary>> future = executor.submit(activity);
      // The callback ties the future to asyncContext, so the request ends when the activity
      // completes, not when this method returns.
      Futures.addCallback(future, new ActivityFutureCallback<List<CdromTypes.Summary>>(asyncContext,
                                                                            errorUtil));
   }

   @Override
   public void get(String vm, String cdrom, AsyncContext<CdromTypes.Info> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      // The CD-ROM id goes to the activity along with the VM id; the same pair is passed to
      // update, delete, connect and disconnect.
      CdromGetActivity activity = new CdromGetActivity(vlsiClient, vm, cdrom);
      ListenableFuture<CdromTypes.Info> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<CdromTypes.Info>(asyncContext, errorUtil));
   }

   @Override
   public void create(String vm, CdromTypes.CreateSpec spec, AsyncContext<String> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      CdromCreateActivity activity = new CdromCreateActivity(vlsiClient, vm, spec);
      ListenableFuture<String> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<String>(asyncContext, errorUtil));

   }

   @Override
   public void update(String vm, String cdrom, CdromTypes.UpdateSpec spec, AsyncContext<Void> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      CdromUpdateActivity activity = new CdromUpdateActivity(vlsiClient, vm, cdrom, spec);
      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<Void>(asyncContext, errorUtil));
   }

   @Override
   public void delete(String vm, String cdrom, AsyncContext<Void> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      CdromDeleteActivity activity = new CdromDeleteActivity(vlsiClient, vm, cdrom);
      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<Void>(asyncContext, errorUtil));
   }

   @Override
   public void connect(String vm, String cdrom, AsyncContext<Void> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      // Passing true here and false in disconnect is the only difference between the two calls;
      // VirtualCdrom.class names the device type the activity is given.
      DeviceConnectActivity activity =
         new DeviceConnectActivity(vlsiClient, vm, cdrom, VirtualCdrom.class, true);
      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<Void>(asyncContext, errorUtil));
   }

   @Override
   public void disconnect(String vm, String cdrom, AsyncContext<Void> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      DeviceConnectActivity activity =
         new DeviceConnectActivity(vlsiClient, vm, cdrom, VirtualCdrom.class, false);
      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<Void>(asyncContext, errorUtil));
   }

}
