/*
 * Serves the vAPI boot device get and set operations by turning each request into an activity.
 * Each method first builds a vSphere client from the async context. It then submits a
 * DeviceGetActivity or DeviceSetActivity to the shared executor and attaches a callback built from
 * the same async context and the error util, which links the activity's outcome to the response.
 * Neither method waits for the work; each returns once the callback is attached.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.boot.device;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.hardware.boot.DeviceProvider;
import com.vmware.vcenter.vm.hardware.boot.DeviceTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class DeviceImpl implements DeviceProvider {

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private ErrorUtil errorUtil;

   private VapiUtil vapiUtil;
   private VlsiUtil vlsiUtil;

   public DeviceImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
      this.vlsiUtil = vlsiUtil;
      this.vapiUtil = vapiUtil;
   }

   public void get(String vm, AsyncContext<List<DeviceTypes.Entry>> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      // A null client stops the request here, so no activity is submitted and no callback is
      // attached.
      if (vlsiClient == null) {
         return;
      }

      DeviceGetActivity activity = new DeviceGetActivity(vlsiClient, vm);
      ListenableFuture<List<DeviceTypes.Entry>> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
   }

   public void set(String vm, List<DeviceTypes.Entry> devices, AsyncContext<Void> asyncContext) {
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      DeviceSetActivity activity = new DeviceSetActivity(vlsiClient, vm, devices);
      ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
   }
}
