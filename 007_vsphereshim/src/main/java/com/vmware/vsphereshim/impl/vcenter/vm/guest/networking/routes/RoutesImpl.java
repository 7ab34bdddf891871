/*
 * Serves the guest route listing call. It opens a VLSI client from the async context, wraps the VM
 * id and the caller's execution context in a RoutesListActivity, and submits it to the shared
 * activity executor. An ActivityFutureCallback then sends the route list or the failure back
 * through the same async context, so nothing is returned directly and completion happens on the
 * callback.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.networking.routes;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.guest.networking.RoutesProvider;
import com.vmware.vcenter.vm.guest.networking.RoutesTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Guest VM route implementation
 *
 */
public class RoutesImpl implements RoutesProvider {
    @Autowired
    private SimpleActivityExecutor executor;

    private VlsiUtil vlsiUtil;

    private VapiUtil vapiUtil;

    @Autowired
    private ErrorUtil errorUtil;

    public RoutesImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
        this.vlsiUtil = vlsiUtil;
        this.vapiUtil = vapiUtil;
    }

    @Override
    public void list(String vm, AsyncContext<List<RoutesTypes.Info>> asyncContext) {
        // A null client stops the call here, before any activity is created or submitted.
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        ExecutionContext executionContext = asyncContext
                .getInvocationContext().getExecutionContext();
        RoutesListActivity activity = new RoutesListActivity(vlsiUtil,
                vlsiClient, executionContext, vm);
        ListenableFuture<List<RoutesTypes.Info>> future = executor.submit(activity);
        // The callback gets the async context and the error helper, so the executor's outcome
        // reaches the caller.
        Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
    }
}
