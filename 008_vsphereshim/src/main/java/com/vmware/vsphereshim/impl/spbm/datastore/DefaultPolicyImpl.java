/*
 * Answers a datastore default-policy request asynchronously. It builds a PBM client from the async
 * context, converts the datastore VAPI id to a MOID, and submits a DefaultPolicyGetActivity. That
 * activity reads the PBM service content, queries the default requirement profile for that
 * datastore hub, and finishes with the policy ID, null, or a converted error. The executor's
 * future is handed to an ActivityFutureCallback built with the same AsyncContext and error
 * utility, so get returns before any PBM call completes.
 */
package com.vmware.vsphereshim.impl.spbm.datastore;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.datastore.DefaultPolicyProvider;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.lib.spbm.PbmVlsiUtil;

/**
 * Provides a method to get the Default Policy for a given datastore.
 */
public class DefaultPolicyImpl implements DefaultPolicyProvider {
   private PbmVlsiUtil pbmVlsiUtil;
   private SimpleActivityExecutor pbmExecutor;
   private ErrorUtil pbmErrorUtil;
   private VlsiUtil vlsiUtil;

   /**
    * Primary constructor.
    *
    * @param pbmVlsiUtil PBM client creation utility
    * @param pbmExecutor PBM activity executor
    * @param pbmErrorUtil PBM error utility
    * @param vlsiUtil VLSI Util
    */
   public DefaultPolicyImpl(PbmVlsiUtil pbmVlsiUtil, SimpleActivityExecutor pbmExecutor, ErrorUtil pbmErrorUtil, VlsiUtil vlsiUtil) {
      this.pbmVlsiUtil = pbmVlsiUtil;
      this.pbmExecutor = pbmExecutor;
      this.pbmErrorUtil = pbmErrorUtil;
      this.vlsiUtil = vlsiUtil;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void get(final String datastore, final AsyncContext<String> asyncContext) {
      final Client pbmClient = pbmVlsiUtil.createPbmVlsiClient(asyncContext);
      // On a null client the method returns here without submitting an activity or completing
      // asyncContext itself.
      if (pbmClient == null) {
         return;
      }
      final ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();
      // The activity's entity id is the MOID, not the VAPI id. The activity uses it both as the
      // Datastore placement hub id and as the argument of its datastore_not_valid NotFound error.
      final DefaultPolicyGetActivity activity = new DefaultPolicyGetActivity(pbmClient, executionContext,
                                                                             vlsiUtil.idToMoid(datastore));
      final ListenableFuture<String> future = pbmExecutor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback(asyncContext, pbmErrorUtil));
   }
}
