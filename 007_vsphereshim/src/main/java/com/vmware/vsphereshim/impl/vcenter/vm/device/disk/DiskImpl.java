package com.vmware.vsphereshim.impl.vcenter.vm.device.disk;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.hardware.DiskProvider;
import com.vmware.vcenter.vm.hardware.DiskTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Disk implementation.
 */
public class DiskImpl implements DiskProvider {

   /**
    * Runs each activity's phases and returns a future for its result.
    */
   @Autowired private SimpleActivityExecutor executor;
   @Autowired ErrorUtil errorUtil;
   @Autowired VlsiUtil vlsiUtil;

   /**
    * Returns information about the disks attached to the virtual machine.
    *
    * @param vm ID of the virtual machine to get information about.
    * @param context The method execution context.
    */
   @Override
   public void list(String vm, AsyncContext<List<DiskTypes.Summary>> context) {

      // Every operation follows the same steps: build a client from the call context, submit one
      // activity, and let the callback answer the context.
      Client vlsiClient = vlsiUtil.createVlsiClient(context);
      // Without a client nothing is submitted and the context is not completed here.
      if (vlsiClient == null) {
         return;
      }
      DiskListActivity activity = new DiskListActivity(vlsiClient, vm);
      ListenableFuture<List<DiskTypes.Summary>> submit = executor.submit(activity);
      // The callback completes the context with the activity's result, or turns a failure into an
      // error through errorUtil.
      Futures.addCallback(submit, new ActivityFutureCallback<>(context, errorUtil));
   }

   /**
    * Returns information about a particular virtual disk on the virtual
    * machine.
    *
    * @param vm ID of the virtual machine to get information about.
    * @param disk Virtual disk ID of the virtual disk to get information about.
    * @param context The method execution context.
    */
   @Override
   public void get(String vm, String disk, AsyncContext<DiskTypes.Info> context) {
      Client vlsiClient = vlsiUtil.createVlsiClient(context);
      if (vlsiClient == null) {
         return;
      }
      DiskGetActivity activity = new DiskGetActivity(vlsiClient, vm, disk);
      ListenableFuture<DiskTypes.Info> submit = executor.submit(activity);
      Futures.addCallback(submit, new ActivityFutureCallback<>(context, errorUtil));
   }

   /**
    * Adds a disk to the virtual machine.
    *
    * @param vm The virtual machine ID.
    * @param spec New virtual disk specification.
    * @param context The method execution context.
    */
   @Override
   public void create(String vm, DiskTypes.CreateSpec spec, AsyncContext<String> context) {
      Client vlsiClient = vlsiUtil.createVlsiClient(context);
      if (vlsiClient == null) {
         return;
      }
      // The returned string is the new disk's device key.
      DiskCreateActivity activity = new DiskCreateActivity(vlsiClient, vm, spec);
      ListenableFuture<String> submit = executor.submit(activity);
      Futures.addCallback(submit, new ActivityFutureCallback<>(context, errorUtil));
   }

   /**
    * Updates virtual disk settings.
    *
    * @param vm ID of the virtual machine to update virtual disk settings for.
    * @param disk The disk ID identifying the virtual disk To be updated.
    * @param spec The virtual disk Specification.
    * @param context The method execution context.
    */
   @Override
   public void update(
      String vm, String disk, DiskTypes.UpdateSpec spec, AsyncContext<Void> context) {
      Client vlsiClient = vlsiUtil.createVlsiClient(context);
      if (vlsiClient == null) {
         return;
      }
      DiskUpdateActivity activity = new DiskUpdateActivity(vlsiClient, vm, disk, spec);
      ListenableFuture<Void> submit = executor.submit(activity);
      Futures.addCallback(submit, new ActivityFutureCallback<>(context, errorUtil));
   }

   /**
    * Removes a disk from the virtual machine.
    *
    * @param vm The virtual machine ID.
    * @param disk Virtual disk ID of the virtual disk to remove from the virtual
    *             machine.
    * @param context The method execution context.
    */
   @Override
   public void delete(String vm, String disk, AsyncContext<Void> context) {
      Client vlsiClient = vlsiUtil.createVlsiClient(context);
      if (vlsiClient == null) {
         return;
      }
      // The disk ID passed here is looked up among the VM's devices before anything is removed.
      DiskDeleteActivity activity = new DiskDeleteActivity(vlsiClient, vm, disk);
      ListenableFuture<Void> submit = executor.submit(activity);
      Futures.addCallback(submit, new ActivityFutureCallback<>(context, errorUtil));
   }

}
