/*
 * Serves the vAPI datastore get and list operations. Each builds the matching activity, submits it
 * to the shared SimpleActivityExecutor, and attaches an ActivityFutureCallback that completes the
 * caller's AsyncContext with the result or a converted error. The executor and ErrorUtil are
 * injected by Spring, while VlsiUtil and VapiUtil come through the constructor.
 */
package com.vmware.vsphereshim.impl.vcenter.datastore;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.DatastoreProvider;
import com.vmware.vcenter.DatastoreTypes;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class DatastoreImpl implements DatastoreProvider {

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private ErrorUtil errorUtil;

   private VapiUtil vapiUtil;
   private VlsiUtil vlsiUtil;

   public DatastoreImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
      this.vlsiUtil = vlsiUtil;
      this.vapiUtil = vapiUtil;
   }

   @Override
   public void get(String datastore, AsyncContext<DatastoreTypes.Info> asyncContext) {
      // get first needs a VLSI client for this request; when none is created, it returns without
      // starting the activity.
      Client vlsiClient = this.vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      // The query factory is obtained per request from the async context.
      DatastoreGetActivity activity = new DatastoreGetActivity(this.vlsiUtil, this.vapiUtil.getQueryFactory(asyncContext), datastore);
      ListenableFuture<DatastoreTypes.Info> future = this.executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<DatastoreTypes.Info>(asyncContext, this.errorUtil));
   }

   @Override
   public void list(DatastoreTypes.FilterSpec filter, AsyncContext<List<DatastoreTypes.Summary>> asyncContext) {
      // A null filter is replaced by an empty FilterSpec so the activity can read its sets
      // directly; an empty spec adds no conditions, so every datastore up to the limit is listed.
      if (filter == null) {
         filter = new DatastoreTypes.FilterSpec();
      }
      DatastoreListActivity activity = new DatastoreListActivity(this.vlsiUtil, this.vapiUtil.getQueryFactory(asyncContext), filter);
      ListenableFuture<List<DatastoreTypes.Summary>> future = this.executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<List<DatastoreTypes.Summary>>(asyncContext, this.errorUtil));
   }

}
