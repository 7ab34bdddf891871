package com.vmware.vsphereshim.impl.vcenter.vm.boot;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.hardware.BootProvider;
import com.vmware.vcenter.vm.hardware.BootTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of boot get and boot update.
 */

public class BootImpl implements BootProvider {

    @Autowired
    private SimpleActivityExecutor executor;

    @Autowired
    private ErrorUtil errorUtil;

    private VlsiUtil vlsiUtil;

    private VapiUtil vapiUtil;

    public BootImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
        this.vlsiUtil = vlsiUtil;
        this.vapiUtil = vapiUtil;
    }

    @Override
    public void get(String vm, AsyncContext<BootTypes.Info> ctx) {
       
        // A null client means the failure was already reported to ctx.
        Client vlsiClient = vlsiUtil.createVlsiClient(ctx);

        if (vlsiClient == null) {
            // Error already reported to context
            return;
        }

        // Run activity to get given VM's boot details
        BootGetActivity activity = new BootGetActivity(vlsiClient, vm);
        // The activity runs on the executor, so get returns before it finishes. ctx is completed
        // only by the callback, with the result or an error mapped through errorUtil.
        ListenableFuture<BootTypes.Info> final_result = executor.submit(activity);

        // Attach a callback to the future so VMODL2 can be properly returned to
        // the client.
        Futures.addCallback(final_result, new ActivityFutureCallback<BootTypes.Info>(ctx, errorUtil));
    }

    @Override
    public void update(String vm, BootTypes.UpdateSpec spec, AsyncContext<Void> ctx) {
        
        Client vlsiClient = vlsiUtil.createVlsiClient(ctx);

        // As in get, the error is already on ctx, so returning without completing it is enough.
        if (vlsiClient == null) {
            return;
        }

        // Run activity to update given VM's boot details
        BootUpdateActivity activity = new BootUpdateActivity(vlsiClient, vm, spec);
        // update returns immediately, and ctx completes when the reconfigure task ends or fails.
        ListenableFuture<Void> final_result = executor.submit(activity);

        // Attach a callback to the future so VMODL2 can be properly returned to
        // the client.
        Futures.addCallback(final_result, new ActivityFutureCallback<Void>(ctx, errorUtil));
    }
}
