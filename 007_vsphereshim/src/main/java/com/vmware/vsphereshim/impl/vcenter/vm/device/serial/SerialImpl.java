/*
 * Serves the serial port operations of a VM by turning each call into an activity that runs on a
 * shared executor, so no method blocks and each reports back only through its AsyncContext. Every
 * method follows the same order: get a VLSI client from the context, stop at once if that failed,
 * build the matching activity with the client and the caller's ids or spec, submit it, and attach
 * a callback that hands the activity's result or failure to the context. The list, get, create,
 * update and delete calls each use their own serial activity, while connect and disconnect share
 * one generic device activity and differ only in a boolean. The three fields are filled by Spring
 * injection and must be set before any call.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.serial;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.hardware.SerialProvider;
import com.vmware.vcenter.vm.hardware.SerialTypes;
import com.vmware.vim.binding.vim.vm.device.VirtualSerialPort;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceConnectActivity;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Serial implementation.
 */
public class SerialImpl implements SerialProvider {

    /**
     * Runs every activity built here; the future it returns is the only link between the submitted
     * work and the caller's context.
     */
    @Autowired
    private SimpleActivityExecutor executor;

    /**
     * Passed to each callback so a failed activity is reported through the context as an API
     * error.
     */
    @Autowired
    ErrorUtil errorUtil;

    @Autowired
    VlsiUtil vlsiUtil;

    @Override
    public void list(String vm, AsyncContext<List<SerialTypes.Summary>> asyncContext) {
        // A null client means creating it failed and that failure has already gone to the context,
        // so returning here avoids answering the caller twice.
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            //Error is already delivered. We can just return.
            return;
        }

        SerialListActivity activity = new SerialListActivity(vlsiClient, vm);
        ListenableFuture<List<SerialTypes.Summary>> future = executor.submit(activity);
        // The callback completes the context when the activity finishes, with its summary list on
        // success or an error built with errorUtil on failure.
        Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void get(String vm, String serial, AsyncContext<SerialTypes.Info> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            //Error is already delivered. We can just return.
            return;
        }

        SerialGetActivity activity = new SerialGetActivity(vlsiClient, vm, serial);
        ListenableFuture<SerialTypes.Info> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void create(String vm, SerialTypes.CreateSpec spec, AsyncContext<String> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            //Error is already delivered. We can just return.
            return;
        }

        SerialCreateActivity activity = new SerialCreateActivity(vlsiClient, vm, spec);
        ListenableFuture<String> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void update(String vm, String serial, SerialTypes.UpdateSpec spec, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            //Error is already delivered. We can just return.
            return;
        }

        SerialUpdateActivity activity = new SerialUpdateActivity(vlsiClient, vm, serial, spec);
        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void delete(String vm, String serial, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            //Error is already delivered. We can just return.
            return;
        }

        SerialDeleteActivity activity = new SerialDeleteActivity(vlsiClient, vm, serial);
        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void connect(String vm, String serial, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            //Error is already delivered. We can just return.
            return;
        }

        // The generic device activity is told the device class, so the id is looked up among
        // serial ports only; true asks for a connect.
        DeviceConnectActivity activity = new DeviceConnectActivity(vlsiClient, vm, serial, VirtualSerialPort.class, true);
        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
    }

    @Override
    public void disconnect(String vm, String serial, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            //Error is already delivered. We can just return.
            return;
        }

        // Same activity and device class as connect, with false asking for a disconnect instead.
        DeviceConnectActivity activity = new DeviceConnectActivity(vlsiClient, vm, serial, VirtualSerialPort.class, false);
        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
    }
}
