/*
 * Handles a request to list a VM's guest network interfaces without blocking the caller. It builds
 * a vLSI client from the async context and wraps it, the request's execution context and the VM id
 * in an InterfacesListActivity. It then submits the activity to the executor and attaches a
 * callback that hands the future's outcome back to the async context.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.networking.interfaces;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.guest.networking.InterfacesProvider;
import com.vmware.vcenter.vm.guest.networking.InterfacesTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class InterfacesImpl implements InterfacesProvider {

    /**
     * The executor and errorUtil are field-injected by Spring, unlike the two utilities passed to
     * the constructor, so they stay null until injection and list must not run before then.
     */
    @Autowired
    private SimpleActivityExecutor executor;

    @Autowired
    private ErrorUtil errorUtil;

    private VapiUtil vapiUtil;
    private VlsiUtil vlsiUtil;


    public InterfacesImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
        this.vlsiUtil = vlsiUtil;
        this.vapiUtil = vapiUtil;
    }

    @Override
    public void list(String vm,
            AsyncContext<List<InterfacesTypes.Info>> asyncContext) {

        /*
         * Get the vLSI client to vm
         */
        Client vlsiClient = this.vlsiUtil.createVlsiClient(asyncContext);
        // A null client ends the call here, before any activity is created or submitted.
        if (vlsiClient == null) {
            return;
        }

        ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();

        InterfacesListActivity activity = new InterfacesListActivity(vlsiUtil, vlsiClient, executionContext, vm);

        ListenableFuture<List<InterfacesTypes.Info>> future = executor.submit(activity);

        // The callback gets both the async context and ErrorUtil, so the list or failure is
        // delivered to the caller from there rather than in this method.
        Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
    }
}
