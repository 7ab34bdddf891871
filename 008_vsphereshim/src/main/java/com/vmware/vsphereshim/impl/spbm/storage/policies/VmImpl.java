/*
 * Answers a request for a storage policy's VMs. It creates a PBM client from the request context
 * and runs a VmGetActivity for the policy on the shared executor. A callback then completes
 * asyncContext with either the activity's map or an error converted by pbmErrorUtil.
 */
package com.vmware.vsphereshim.impl.spbm.storage.policies;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.storage.policies.VMProvider;
import com.vmware.vcenter.storage.policies.VMTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.spbm.PbmVlsiUtil;

import java.util.Map;

public class VmImpl implements VMProvider {
    private PbmVlsiUtil pbmVlsiUtil;
    private SimpleActivityExecutor pbmExecutor;
    private ErrorUtil pbmErrorUtil;

    public VmImpl(PbmVlsiUtil pbmVlsiUtil, SimpleActivityExecutor pbmExecutor, ErrorUtil pbmErrorUtil) {
        this.pbmVlsiUtil = pbmVlsiUtil;
        this.pbmExecutor = pbmExecutor;
        this.pbmErrorUtil = pbmErrorUtil;
    }

    @Override
    public void list(final String policy, AsyncContext<Map<String, VMTypes.Info>> asyncContext) {
        final Client pbmClient = pbmVlsiUtil.createPbmVlsiClient(asyncContext);
        // With no client there is nothing to run, so no activity is submitted and no callback is
        // attached.
        if (pbmClient == null) {
            return;
        }

        ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();
        VmGetActivity activity = new VmGetActivity(pbmClient, executionContext, policy);
        ListenableFuture<Map<String, VMTypes.Info>> future = pbmExecutor.submit(activity);

        // No transformer is involved here: the map produced by the activity is the response as it
        // is, unlike the compliance listing, which converts its result.
        Futures.addCallback(future,
                new ActivityFutureCallback(asyncContext, pbmErrorUtil));
    }
}
