/*
 * Each method of this Ethernet provider builds a VLSI client from the request's async context,
 * wraps its arguments in one activity, submits that activity to the injected executor, and hands
 * the resulting future to an ActivityFutureCallback built from the same async context and
 * errorUtil. The methods return as soon as the callback is attached, before the activity runs to
 * completion. connect and disconnect share DeviceConnectActivity with the device class fixed to
 * VirtualEthernetCard. No state is kept between calls beyond the three injected collaborators.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.hardware.EthernetProvider;
import com.vmware.vcenter.vm.hardware.EthernetTypes;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceConnectActivity;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EthernetImpl implements EthernetProvider {

   /**
    * Shared by every method; each call submits exactly one activity to it and gets a
    * ListenableFuture typed to that operation's result.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   ErrorUtil errorUtil;

   @Autowired
   VlsiUtil vlsiUtil;

   @Override
   public void list(String vm,
                    AsyncContext<List<EthernetTypes.Summary>> asyncContext) {

      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      // A null client ends the call here: no activity is submitted and no callback is attached, so
      // this method does nothing further with asyncContext.
      if (vlsiClient == null)
         return;

      EthernetListActivity activity =
         new EthernetListActivity(vlsiClient, vm);

      ListenableFuture<List<EthernetTypes.Summary>> future =
         executor.submit(activity);

      // The callback is the only path from the activity's result back to the caller, since list
      // returns before the future completes.
      Futures.addCallback(future, new ActivityFutureCallback(asyncContext,
         errorUtil));
   }

   @Override
   public void get(String vm,
                   String nic,
                   AsyncContext<EthernetTypes.Info> asyncContext) {

      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null)
         return;

      // The NIC id is passed straight to the activity; get does no lookup or validation of it
      // here.
      EthernetGetActivity activity =
            new EthernetGetActivity(vlsiClient, vm, nic);

      ListenableFuture<EthernetTypes.Info> future = executor.submit(activity);

      Futures.addCallback(future, new ActivityFutureCallback(asyncContext,
            errorUtil));
   }

   @Override
   public void create(String vm,
                      EthernetTypes.CreateSpec spec,
                      AsyncContext<String> asyncContext) {

      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null)
         return;

      // Unlike the other operations, create resolves to a String result.
      EthernetCreateActivity activity =
            new EthernetCreateActivity(vlsiClient, vm, spec);

      ListenableFuture<String> future = executor.submit(activity);

      Futures.addCallback(future, new ActivityFutureCallback(asyncContext,
         errorUtil));
   }

   @Override
   public void update(String vm,
                      String nic,
                      EthernetTypes.UpdateSpec spec,
                      AsyncContext<Void> asyncContext) {

      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null)
         return;

      // The update activity also receives the NIC id and the update spec unchanged.
      EthernetUpdateActivity activity =
            new EthernetUpdateActivity(vlsiClient, vm, nic, spec);

      ListenableFuture<Void> future = executor.submit(activity);

      Futures.addCallback(future, new ActivityFutureCallback(asyncContext,
         errorUtil));
   }

   @Override
   public void delete(String vm,
                      String nic,
                      AsyncContext<Void> asyncContext) {

      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null)
         return;

      // Delete takes the same vm and nic pair as get and update, and its future resolves to Void.
      EthernetDeleteActivity activity = new EthernetDeleteActivity(vlsiClient,
          vm, nic);

      ListenableFuture<Void> future = executor.submit(activity);

      Futures.addCallback(future, new ActivityFutureCallback(asyncContext,
         errorUtil));
   }

   @Override
   public void connect(String vm,
                       String nic,
                       AsyncContext<Void> asyncContext) {

      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null)
         return;

      // Differs from disconnect only in the final flag, which is true here and false there.
      DeviceConnectActivity activity =
            new DeviceConnectActivity(vlsiClient,
                                      vm, nic,
                                      VirtualEthernetCard.class,
                                      true);

      ListenableFuture<Void> future = executor.submit(activity);

      Futures.addCallback(future, new ActivityFutureCallback(asyncContext,
         errorUtil));
   }

   @Override
   public void disconnect(String vm,
                          String nic,
                          AsyncContext<Void> asyncContext) {

      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null)
         return;

      // The false flag is the only difference from connect; the VM, NIC and device class are
      // passed the same way.
      DeviceConnectActivity activity =
            new DeviceConnectActivity(vlsiClient,
                                      vm, nic,
                                      VirtualEthernetCard.class,
                                      false);

      ListenableFuture<Void> future = executor.submit(activity);

      // As in every other method, the callback receives the same asyncContext that was used to
      // build the client.
      Futures.addCallback(future, new ActivityFutureCallback(asyncContext,
         errorUtil));
   }

}
