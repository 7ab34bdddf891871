/*
 * Handles the VM storage policy get and update calls by building per-request VLSI clients from the
 * async context, wrapping the work in an activity and submitting it to the shared activity
 * executor. A callback then relays the activity's result or failure into the async context. Both
 * methods return as soon as the activity is submitted, and results arrive only through the
 * callback. When a client comes back null, the method returns without creating or submitting an
 * activity.
 */
package com.vmware.vsphereshim.impl.spbm.vm.storage;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.storage.PolicyProvider;
import com.vmware.vcenter.vm.storage.PolicyTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.lib.spbm.PbmVlsiUtil;

/**
 * The implementation for SPBM Policy.
 */
public class PolicyImpl
        implements
        PolicyProvider {
    private PbmVlsiUtil pbmVlsiUtil;
    private SimpleActivityExecutor executor;
    private ErrorUtil errorUtil;
    private VlsiUtil vlsiUtil;

    public PolicyImpl(PbmVlsiUtil pbmVlsiUtil, SimpleActivityExecutor pbmExecutor,
            ErrorUtil pbmErrorUtil, VlsiUtil vlsiUtil) {
        this.pbmVlsiUtil = pbmVlsiUtil;
        this.executor = pbmExecutor;
        this.errorUtil = pbmErrorUtil;
        this.vlsiUtil = vlsiUtil;
    }

    @Override
    public void get(String vm, AsyncContext<PolicyTypes.Info> asyncContext) {
        // A null PBM client ends the request here, so no activity is created or submitted.
        Client pbmClient = pbmVlsiUtil.createPbmVlsiClient(asyncContext);

        if (pbmClient == null) {
            return;
        }

        ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();

        // The get activity is handed the managed object ID converted with idToMoid. The update
        // activity below is given the raw vm string and converts it itself.
        PolicyGetActivity activity = new PolicyGetActivity(this.pbmVlsiUtil, pbmClient,
                executionContext, this.vlsiUtil.idToMoid(vm));

        // submit returns at once. The callback, built with asyncContext and errorUtil, carries the
        // activity's success or failure back to the caller.
        ListenableFuture<PolicyTypes.Info> future = this.executor.submit(activity);

        Futures.addCallback(future, new ActivityFutureCallback<PolicyTypes.Info>(
                asyncContext, errorUtil));
    }

    @Override
    public void update(String vm, PolicyTypes.UpdateSpec spec, AsyncContext<Void> asyncContext) {
        // VLSI client connected to vCenter to perform the operation.
        com.vmware.vim.vmomi.client.Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        // The vCenter client is created first, so if it is null the PBM client is never requested.
        if (vlsiClient == null) {
            return;
        }

        // VLSI client connected to pbm to perform the operation.
        Client pbmClient = pbmVlsiUtil.createPbmVlsiClient(asyncContext);
        if (pbmClient == null) {
            return;
        }
        ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();
        // Update needs both clients: vCenter to read and reconfigure the VM, and PBM to check
        // policy IDs when the reconfigure fails with a pbm fault.
        PolicyUpdateActivity activity = new PolicyUpdateActivity(this.vlsiUtil, this.pbmVlsiUtil,
                vlsiClient, pbmClient, executionContext, vm, spec);
        ListenableFuture<Void> future = this.executor.submit(activity);

        // map the Activity future to a ListenableFuture and propagate the
        // activity result to
        // the AsyncContext
        Futures.addCallback(future, new ActivityFutureCallback<Void>(asyncContext, errorUtil));
    }

}
