/*
 * Serves storage-policy list and compatibility-check requests by running each as a PBM activity on
 * the shared executor. Both methods follow the same order: create a PBM client from the async
 * context, stop if it is null, build the activity with the invocation's execution context, submit
 * it, and attach an ActivityFutureCallback that receives the result or failure. list yields
 * profiles whose IDs are in the filter, or every requirement profile when the filter names none. A
 * query returning more than 1024 profile IDs fails with UnableToAllocateResource.
 * checkCompatibility reports which requested datastores match the policy.
 */
package com.vmware.vsphereshim.impl.spbm.storage;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.storage.PoliciesProvider;
import com.vmware.vcenter.storage.PoliciesTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.lib.spbm.PbmVlsiUtil;

import java.util.List;
import java.util.Set;

public class PoliciesImpl implements PoliciesProvider {
   private PbmVlsiUtil pbmVlsiUtil;
   private VlsiUtil vlsiUtil;
   private SimpleActivityExecutor pbmExecutor;
   private ErrorUtil pbmErrorUtil;

   /**
    * Primary constructor.
    *
    * @param pbmVlsiUtil PBM client creation utility
    * @param vlsiUtil {@link VlsiUtil} to convert from/to VAPI/MOID
    * @param pbmExecutor PBM activity executor
    * @param pbmErrorUtil PBM error utility
    */
   public PoliciesImpl(PbmVlsiUtil pbmVlsiUtil, VlsiUtil vlsiUtil, SimpleActivityExecutor pbmExecutor, ErrorUtil pbmErrorUtil) {
      this.pbmVlsiUtil = pbmVlsiUtil;
      this.vlsiUtil = vlsiUtil;
      this.pbmExecutor = pbmExecutor;
      this.pbmErrorUtil = pbmErrorUtil;
   }

   /**
   * {@inheritDoc}
   *
   * Wraps {@link PoliciesListActivity}, which uses two SPBM calls:
   *  - ProfileManager#queryProfile lists the requirement profile IDs
   *  - ProfileManager#retrieveContent retrieves the profiles matching the filter
   */
   @Override
   public void list(PoliciesTypes.FilterSpec filter, final AsyncContext<List<PoliciesTypes.Summary>> asyncContext) {
      final Client pbmClient = pbmVlsiUtil.createPbmVlsiClient(asyncContext);
      if (pbmClient == null) {
         return;
      }

      // A null filter becomes an empty FilterSpec so the activity can read its policy set without
      // a null check. Null or empty policies then select every requirement profile.
      if(filter == null ) {
         filter = new PoliciesTypes.FilterSpec();
      }
      final ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();
      final PoliciesListActivity activity = new PoliciesListActivity(pbmVlsiUtil, pbmClient, executionContext, filter);
      final ListenableFuture<List<PoliciesTypes.Summary>> future = pbmExecutor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(asyncContext, pbmErrorUtil));
   }

   /**
    * {@inheritDoc}
    * Wraps {@link CheckCompatibilityActivity}.
    */
   @Override
   public void checkCompatibility(String policy, Set<String> datastores, AsyncContext<PoliciesTypes.CompatibilityInfo> asyncContext) {
      final Client pbmClient = pbmVlsiUtil.createPbmVlsiClient(asyncContext);
      if (pbmClient == null) {
         return;
      }
      final ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();
      // The datastores stay in VAPI form here. The activity maps each to a MOID only to match hub
      // ids, then returns the original id for each match. A PBM InvalidArgument for the policy
      // comes back as NotFound.
      final CheckCompatibilityActivity activity = new CheckCompatibilityActivity(pbmVlsiUtil, vlsiUtil, pbmClient, executionContext, datastores, policy);
      final ListenableFuture<PoliciesTypes.CompatibilityInfo> future = pbmExecutor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(asyncContext, pbmErrorUtil));
   }
}
