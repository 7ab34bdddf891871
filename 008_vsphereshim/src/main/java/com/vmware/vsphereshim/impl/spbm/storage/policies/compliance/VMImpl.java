/*
 * Serves the VM compliance list call. It builds a PBM client for the request, runs a
 * QueryByComplianceStatusActivity on the shared executor, and hands the activity's future to a
 * callback built from the async context and the error util. The constructor only copies
 * collaborators out of the common parameters, and list returns before the query ends.
 */
package com.vmware.vsphereshim.impl.spbm.storage.policies.compliance;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.storage.policies.compliance.VMProvider;
import com.vmware.vcenter.storage.policies.compliance.VMTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.lib.spbm.PbmVlsiUtil;
import com.vmware.vsphereshim.lib.spbm.model.CommonPbmInputParams;

import java.util.Map;

/**
 * List implementation for the vmware/vcenter/storage/policies/compliance/vm service.
 * It returns the vms matching the filter with the associated compliance status.
 */
public class VMImpl implements VMProvider {

   private final VlsiUtil vlsiUtil;
   private final PbmVlsiUtil pbmVlsiUtil;
   private final SimpleActivityExecutor pbmExecutor;
   private final ErrorUtil pbmErrorUtil;

   /**
    * Constructs VMImpl.
    *
    * @param commonParams contains common parameters such as PbmVlsiUtil, ErrorUtil, etc
    */
   public VMImpl(
         final CommonPbmInputParams commonParams) {
      this.pbmVlsiUtil = commonParams.getPbmVlsiUtil();
      this.pbmExecutor = commonParams.getSimpleActivityExecutor();
      this.pbmErrorUtil = commonParams.getPbmErrorUtil();
      this.vlsiUtil = commonParams.getVlSiUtil();
   }

   /**
    * List the vms matching the filter along with their compliance status.
    */
   @Override
   public void list(final VMTypes.FilterSpec filter, final AsyncContext<Map<String, VMTypes.Info>> asyncContext) {
      Client pbmClient = pbmVlsiUtil.createPbmVlsiClient(asyncContext);
      // When no client comes back, no activity is submitted and this method sets no result or
      // error on the async context itself.
      if (pbmClient == null) {
         return;
      }
      ExecutionContext executionContext =
            asyncContext.getInvocationContext().getExecutionContext();
      // vlsiUtil goes in so the activity can turn the filter's VM ids into managed object ids
      // before matching them.
      QueryByComplianceStatusActivity activity =
            new QueryByComplianceStatusActivity(pbmClient,vlsiUtil, executionContext,
                  filter);
      // submit does not wait for the activity's phases to run.
      ListenableFuture<Map<String, VMTypes.Info>> future = pbmExecutor.submit(activity);
      // The callback gets both the async context and the error util, so a result or an error
      // reaches the caller through it.
      Futures.addCallback(future,
            new ActivityFutureCallback<Map<String, VMTypes.Info>>(asyncContext, pbmErrorUtil));
   }
}
