/*
 * Serves the four guest power calls (get, shutdown, reboot, standby) with the same steps. Each
 * opens a VLSI client from the async context and stops if that gives null. It then builds the
 * matching activity from the VM id and the caller's execution context, and submits it to the
 * injected activity executor. An ActivityFutureCallback delivers the result or failure through the
 * async context, so each method returns at once and the answer arrives later. get yields a
 * PowerTypes.Info; the other three complete with no value.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.power;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.guest.PowerProvider;
import com.vmware.vcenter.vm.guest.PowerTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Guest VM implementation
 *
 */
public class PowerImpl implements PowerProvider {
    /**
     * Field-injected by Spring after construction; every method needs it to submit its activity.
     */
    @Autowired
    private SimpleActivityExecutor executor;

    private VlsiUtil vlsiUtil;

    private VapiUtil vapiUtil;

    @Autowired
    private ErrorUtil errorUtil;

    /**
     * The two helpers come through the constructor, while the executor and error helper are
     * field-injected.
     */
    public PowerImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
        this.vlsiUtil = vlsiUtil;
        this.vapiUtil = vapiUtil;
    }

    @Override
    public void get(String vm, AsyncContext<PowerTypes.Info> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        // Without a client nothing is submitted, and this method does not complete the async
        // context.
        if (vlsiClient == null) {
            return;
        }

        ExecutionContext executionContext = asyncContext.getInvocationContext()
                .getExecutionContext();
        PowerGetActivity activity = new PowerGetActivity(vlsiUtil,
                vlsiClient, executionContext, vm);
        // The executor's future carries the activity's finished value or failure to the callback.
        ListenableFuture<PowerTypes.Info> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
    }

    @Override
    public void shutdown(String vm, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        ExecutionContext executionContext = asyncContext.getInvocationContext()
                .getExecutionContext();
        // Same steps as get, but the activity's result type is Void, so success carries no value.
        PowerShutdownActivity activity = new PowerShutdownActivity(vlsiUtil,
                vlsiClient, executionContext, vm);
        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
    }

    @Override
    public void reboot(String vm, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        ExecutionContext executionContext = asyncContext.getInvocationContext()
                .getExecutionContext();
        // Reboot goes through PowerRebootActivity, which maps vSphere faults to vapi errors before
        // finishing.
        PowerRebootActivity activity = new PowerRebootActivity(vlsiUtil,
                vlsiClient, executionContext, vm);
        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
    }

    @Override
    public void standby(String vm, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        ExecutionContext executionContext = asyncContext.getInvocationContext()
                .getExecutionContext();
        PowerStandbyActivity activity = new PowerStandbyActivity(vlsiUtil,
                vlsiClient, executionContext, vm);
        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback(asyncContext, errorUtil));
    }
}
