package com.vmware.vsphereshim.impl.spbm.vm.storage.policy;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.storage.policy.ComplianceProvider;
import com.vmware.vcenter.vm.storage.policy.ComplianceTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.lib.spbm.PbmVlsiUtil;

/**
 * It is simply a wrapper to ensure that the activity gets submitted to the
 * executor and that a callback is registered for the result of the activity.
 * Once the activity execution completes the callback notifies the underlying
 * vapi framework about the result. If there is any failure the framework is
 * notified about the occurrence of the error.
 *
 */
public class ComplianceImpl implements ComplianceProvider {
   private PbmVlsiUtil pbmVlsiUtil;
   private ErrorUtil pbmErrorUtil;
   private VlsiUtil vlsiUtil;
   private SimpleActivityExecutor pbmExecutor;

   public ComplianceImpl(PbmVlsiUtil pbmVlsiUtil, VlsiUtil vlsiUtil,
         SimpleActivityExecutor pbmExecutor, ErrorUtil pbmErrorUtil) {
      this.pbmVlsiUtil = pbmVlsiUtil;
      this.vlsiUtil = vlsiUtil;
      this.pbmExecutor = pbmExecutor;
      this.pbmErrorUtil = pbmErrorUtil;
   }

   @Override
   public void get(String vm, AsyncContext<ComplianceTypes.Info> asyncContext) {
      final Client pbmClient =
            pbmVlsiUtil.createPbmVlsiClient(asyncContext);
      // A null client ends the call here. This method itself sets no result or error on
      // asyncContext.
      if (pbmClient == null) {
         return;
      }

      ExecutionContext er =
            asyncContext.getInvocationContext()
                  .getExecutionContext();

      FetchComplianceActivity activity =
            new FetchComplianceActivity(pbmClient, er, vlsiUtil.idToMoid(vm));
      ListenableFuture<ComplianceTypes.Info> future =
            pbmExecutor.submit(activity);
      // The call returns before the activity finishes. The callback later completes asyncContext
      // with the Info, or with an error mapped through pbmErrorUtil.
      Futures.addCallback(future, new ActivityFutureCallback<ComplianceTypes.Info>(
            asyncContext, pbmErrorUtil));
   }

   @Override
   public void check(String vm, ComplianceTypes.CheckSpec checkSpec,
         AsyncContext<ComplianceTypes.Info> asyncContext) {
      final Client pbmClient =
            pbmVlsiUtil.createPbmVlsiClient(asyncContext);
      if (pbmClient == null) {
         return;
      }

      ExecutionContext er =
            asyncContext.getInvocationContext()
                  .getExecutionContext();

      CheckComplianceActivity activity =
            new CheckComplianceActivity(pbmClient, er, vlsiUtil.idToMoid(vm),
                  checkSpec);
      ListenableFuture<ComplianceTypes.Info> future =
            pbmExecutor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<ComplianceTypes.Info>(
            asyncContext, pbmErrorUtil));
   }
}
