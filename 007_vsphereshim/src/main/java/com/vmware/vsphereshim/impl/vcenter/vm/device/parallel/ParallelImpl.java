/*
 * Serves the parallel port API by turning each request into an asynchronous activity. Every
 * operation first gets a VLSI client from the request's async context and stops if none is
 * returned. Otherwise it builds the matching activity, submits it to the shared executor, and
 * attaches a callback that completes the async context with the result or with an error handled
 * through errorUtil. Connect and disconnect share one device connect activity, given the parallel
 * port class and a true or false flag. The methods return before the work finishes, and callers
 * see the outcome only through the async context.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.parallel;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.hardware.ParallelProvider;
import com.vmware.vcenter.vm.hardware.ParallelTypes;
import com.vmware.vim.binding.vim.vm.device.VirtualParallelPort;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceConnectActivity;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ParallelImpl implements ParallelProvider {

    /**
     * Runs each submitted activity and returns a ListenableFuture for its result.
     */
    @Autowired
    private SimpleActivityExecutor executor;

    /**
     * Handed to every callback so that activity failures can be reported on the async context.
     */
    @Autowired
    ErrorUtil errorUtil;

    /**
     * Creates a VLSI client bound to each request's async context.
     */
    @Autowired
    VlsiUtil vlsiUtil;

    @Override
    public void list(String vm, AsyncContext<List<ParallelTypes.Summary>> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        // A null client ends the call here: no activity is submitted and no callback is attached.
        if (vlsiClient == null) {
            return;
        }

        ParallelListActivity activity = new ParallelListActivity(vlsiClient,
                                                                   vm);

        ListenableFuture<List<ParallelTypes.Summary>> future = executor.submit(activity);
        // The callback completes asyncContext once the future finishes, with either the list of
        // summaries or an error.
        Futures.addCallback(future,
                            new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void get(String vm,
                    String parallel,
                    AsyncContext<ParallelTypes.Info> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        ParallelGetActivity activity = new ParallelGetActivity(vlsiClient,
                                                                 vm,
                                                                 parallel);

        ListenableFuture<ParallelTypes.Info> future = executor.submit(activity);
        Futures.addCallback(future,
                            new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void create(String vm,
                       ParallelTypes.CreateSpec spec,
                       AsyncContext<String> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        ParallelCreateActivity activity = new ParallelCreateActivity(vlsiClient,
                                                                     vm,
                                                                     spec);

        // The activity's String result becomes the value delivered to asyncContext for the create
        // call.
        ListenableFuture<String> future = executor.submit(activity);
        Futures.addCallback(future,
                            new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void update(String vm,
                       String parallel,
                       ParallelTypes.UpdateSpec spec,
                       AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        ParallelUpdateActivity activity = new ParallelUpdateActivity(vlsiClient,
                                                                     vm,
                                                                     parallel,
                                                                     spec);

        // The Void future only signals completion or failure of the update.
        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future,
                            new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void delete(String vm,
                       String parallel,
                       AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        ParallelDeleteActivity activity = new ParallelDeleteActivity(vlsiClient,
                                                                     vm,
                                                                     parallel);

        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future,
                            new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void connect(String vm,
                        String parallel,
                        AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        // Differs from disconnect only in the true flag. The class argument limits the target to
        // parallel ports.
        DeviceConnectActivity activity = new DeviceConnectActivity(vlsiClient,
                                                                   vm,
                                                                   parallel,
                                                                   VirtualParallelPort.class,
                                                                   true);

        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future,
                            new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void disconnect(String vm,
                           String parallel,
                           AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        // The false flag is the only difference from connect.
        DeviceConnectActivity activity = new DeviceConnectActivity(vlsiClient,
                                                                   vm,
                                                                   parallel,
                                                                   VirtualParallelPort.class,
                                                                   false);

        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future,
                            new ActivityFutureCallback<>(asyncContext, errorUtil));
    }
}
