/*
 * Serves the VM policy get call by building a GetActivity and submitting it to the shared activity
 * executor. The result reaches the caller through a callback that completes the AsyncContext, and
 * not as a return value.
 */
package com.vmware.vsphereshim.impl.vcenter.compute.vm.policies;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.compute.vm.PoliciesProvider;
import com.vmware.vcenter.compute.vm.PoliciesTypes;
import com.vmware.vim.binding.vim.version.internal.versions;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * vmodl.binding to vsphererest implementation of VM Policies providers.
 */
public class PoliciesImpl implements PoliciesProvider {
    /**
     * The executor and errorUtil fields are filled by Spring after construction, so get relies on
     * injection having finished.
     */
    @Autowired
    private SimpleActivityExecutor executor;

    @Autowired
    private ErrorUtil errorUtil;

    private VlsiUtil vlsiUtil;

    public PoliciesImpl(VlsiUtil vlsiUtil) {
        this.vlsiUtil = vlsiUtil;
    }

    @Override
    public void get(String vm, String policy,
                    AsyncContext<PoliciesTypes.Info> asyncContext){
        // The client is requested for the newest VIM version. On a null client the method returns
        // at once, submits nothing and does not touch the async context here.
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext,
                                                      versions.VIM_VERSION_NEWEST);
        if (vlsiClient == null) {
            return;
        }
        ExecutionContext executionContext =
                asyncContext.getInvocationContext().getExecutionContext();
        GetActivity activity = new GetActivity(vlsiUtil, vlsiClient,
                                            executionContext, vm, policy);

        // The activity runs asynchronously. The callback forwards its success or failure to
        // asyncContext, and errorUtil is used for the failure path.
        ListenableFuture<PoliciesTypes.Info> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));

    }
}
