/*
 * Serves the network list request without blocking. list puts an empty filter in place of null and
 * wraps that filter, plus a query factory taken from the request's AsyncContext, in a
 * NetworkListActivity. It then submits the activity to the injected executor and returns at once.
 * The outcome of the returned future goes to an ActivityFutureCallback built from the same
 * AsyncContext and errorUtil.
 */
package com.vmware.vsphereshim.impl.vcenter.network;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.NetworkProvider;
import com.vmware.vcenter.NetworkTypes.FilterSpec;
import com.vmware.vcenter.NetworkTypes.Summary;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class NetworkImpl implements NetworkProvider {

   /**
    * executor and errorUtil are filled by Spring field injection, so unlike the two constructor
    * arguments they are not set while the constructor runs.
    */
   @Autowired
   private SimpleActivityExecutor executor;
   @Autowired
   private ErrorUtil errorUtil;
   private VapiUtil vapiUtil;
   private VlsiUtil vlsiUtil;

   public NetworkImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
      this.vlsiUtil = vlsiUtil;
      this.vapiUtil = vapiUtil;
   }

   @Override
   public void list(FilterSpec filter, AsyncContext<List<Summary>> asyncContext) {
      // The activity reads the filter's getters without checking the filter itself for null, so a
      // missing filter must be replaced here.
      if (filter == null) {
         filter = new FilterSpec();
      }
      NetworkListActivity activity = new NetworkListActivity(vlsiUtil
            , vapiUtil.getQueryFactory(asyncContext), filter);
      ListenableFuture<List<Summary>> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<List<Summary>>(asyncContext, errorUtil));
   }
}
