/*
 * Serves VM create, get, delete and list requests by turning each one into an activity, submitting
 * it to the shared activity executor and attaching a callback that passes the future's outcome
 * back to the caller's async context. Create, get and delete first obtain a VLSI client for the
 * request, and they stop without submitting anything if none is returned. List instead hands the
 * VLSI utility and a request-bound query factory to its activity. Every method returns without
 * waiting for the activity, so results and errors reach the caller only through the callback.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.VMProvider;
import com.vmware.vcenter.VMTypes;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VmImpl implements VMProvider {
    private static final LocalizableMessageFactory messageFactory =
        MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(VmImpl.class);

    /**
     * These two fields are injected by field, not through the constructor, so they stay null until
     * injection; every operation dereferences executor and errorUtil.
     */
    @Autowired
    private SimpleActivityExecutor executor;
    @Autowired
    ErrorUtil errorUtil;

    private VlsiUtil vlsiUtil;
    private VapiUtil vapiUtil;

    public VmImpl(
        VlsiUtil vlsiUtil,
        VapiUtil vapiUtil) {
        this.vlsiUtil = vlsiUtil;
        this.vapiUtil = vapiUtil;
    }

    @Override
    public void create(VMTypes.CreateSpec spec, AsyncContext<String> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        // A null client ends the call here; this method then neither submits an activity nor
        // completes asyncContext itself.
        if (vlsiClient == null) {
            return;
        }

        VmCreateActivity activity = new VmCreateActivity(vlsiClient, spec);
        ListenableFuture<String> future = executor.submit(activity);
        // The callback receives the activity's result or failure and hands it, together with
        // errorUtil, to asyncContext.
        Futures.addCallback(future, new ActivityFutureCallback<String>(
            asyncContext,
            errorUtil));
    }

    @Override
    public void get(String vm, AsyncContext<VMTypes.Info> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        VmGetActivity activity = new VmGetActivity(vlsiClient, vm);
        ListenableFuture<VMTypes.Info> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<VMTypes.Info>(
            asyncContext,
            errorUtil));
    }

    @Override
    public void delete(String vm, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        VmDeleteActivity activity = new VmDeleteActivity(vlsiClient, vm);
        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<Void>(
            asyncContext,
            errorUtil));
    }

    @Override
    public void list(VMTypes.FilterSpec filter, AsyncContext<List<VMTypes.Summary>> asyncContext) {
        // A missing filter becomes an empty FilterSpec, so VmListActivity can call the spec's
        // getters unguarded; with no criteria set, all VMs are listed up to the result limit.
        if (filter == null) {
            filter = new VMTypes.FilterSpec();
        }

        // No VLSI client is created here; the activity runs its query through the query factory
        // obtained for this request's context.
        VmListActivity activity = new VmListActivity(
            vlsiUtil,
            vapiUtil.getQueryFactory(asyncContext),
            filter);
        ListenableFuture<List<VMTypes.Summary>> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<List<VMTypes.Summary>>(
            asyncContext,
            errorUtil));
    }
}
