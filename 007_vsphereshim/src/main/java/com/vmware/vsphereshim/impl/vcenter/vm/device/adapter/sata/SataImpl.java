/*
 * Serves the vAPI SATA adapter operations asynchronously. Each method opens a VLSI client from the
 * async context and wraps the request in a matching activity. It then submits that activity to the
 * executor and attaches an ActivityFutureCallback, which completes asyncContext using errorUtil.
 * Every method returns before its activity runs. If client creation yields null, the method
 * returns without submitting anything.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.sata;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.hardware.adapter.SataProvider;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes.CreateSpec;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes.Info;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes.Summary;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SataImpl implements SataProvider {

    /**
     * Injected by Spring field injection, so it is set only after the constructor has run.
     */
    @Autowired
    private SimpleActivityExecutor executor;

    @Autowired
    private ErrorUtil errorUtil;

    private VapiUtil vapiUtil;
    private VlsiUtil vlsiUtil;

    /**
     * The two utilities come through the constructor instead of by injection.
     */
    public SataImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
        this.vlsiUtil = vlsiUtil;
        this.vapiUtil = vapiUtil;
    }

    @Override
    public void list(String vm, AsyncContext<List<Summary>> asyncContext) {
        // On a null client this method submits no activity and does nothing further with
        // asyncContext.
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        SataListActivity activity = new SataListActivity(vlsiClient, vm);
        ListenableFuture<List<Summary>> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void get(String vm, String adapter, AsyncContext<Info> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        SataGetActivity activity = new SataGetActivity(vlsiClient, vm, adapter);
        ListenableFuture<Info> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void delete(String vm, String adapter, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        SataDeleteActivity activity = new SataDeleteActivity(vlsiClient, vm, adapter);
        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void create(String vm, CreateSpec spec, AsyncContext<String> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        // Create is the only operation that also receives vlsiUtil and a query factory obtained
        // from vapiUtil for this asyncContext.
        SataCreateActivity activity =
            new SataCreateActivity(vlsiUtil,
                                   vapiUtil.getQueryFactory(asyncContext),
                                   vlsiClient,
                                   vm,
                                   spec);
        ListenableFuture<String> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
    }
}
