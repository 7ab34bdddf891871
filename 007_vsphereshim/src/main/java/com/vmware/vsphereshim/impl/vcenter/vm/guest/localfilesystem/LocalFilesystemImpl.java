/*
 * Serves the vAPI local filesystem query asynchronously. get builds a Vim client for the request,
 * creates a LocalFilesystemGetActivity for the given VM and submits it to the injected executor. A
 * callback then completes the caller's AsyncContext when the activity's future settles.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.localfilesystem;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.guest.LocalFilesystemProvider;
import com.vmware.vcenter.vm.guest.LocalFilesystemTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class LocalFilesystemImpl implements LocalFilesystemProvider {

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private ErrorUtil errorUtil;

   private VapiUtil vapiUtil;
   private VlsiUtil vlsiUtil;

   public LocalFilesystemImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
      this.vlsiUtil = vlsiUtil;
      this.vapiUtil = vapiUtil;
   }

   public void get(String vm,
         AsyncContext<Map<String, LocalFilesystemTypes.Info>> asyncContext) {
      // If no client could be created, get returns without submitting an activity.
      Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
      if (vlsiClient == null) {
         return;
      }

      ExecutionContext executionContext =
            asyncContext.getInvocationContext().getExecutionContext();
      LocalFilesystemGetActivity activity =
            new LocalFilesystemGetActivity(vlsiUtil, vlsiClient, executionContext, vm);

      final ListenableFuture<Map<String, LocalFilesystemTypes.Info>> future =
            executor.submit(activity);
      // The callback, given errorUtil, carries the activity's map or failure back to asyncContext;
      // adding it does not block, so get does not wait for the result.
      Futures.addCallback(future,
            new ActivityFutureCallback<Map<String, LocalFilesystemTypes.Info>>(
                  asyncContext, errorUtil));
   }

}
