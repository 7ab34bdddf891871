/*
 * Serves the vAPI VM power operations get, start, stop, suspend and reset by running each as an
 * activity on the injected executor. Every method follows the same steps: obtain a VLSI client for
 * the request, build the matching activity from that client and the VM id, submit it, and attach
 * an ActivityFutureCallback built from the request's AsyncContext. The methods return right after
 * attaching the callback, so the result or failure reaches the caller asynchronously.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.power;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.PowerProvider;
import com.vmware.vcenter.vm.PowerTypes.Info;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.springframework.beans.factory.annotation.Autowired;

public class PowerImpl implements PowerProvider {
    
    private VlsiUtil vlsiUtil;
    private VapiUtil vapiUtil;
    
    /**
     * executor, errorUtil and vcTaskMonitor are injected into fields after construction, so the
     * constructor alone leaves them null; the power methods need executor and errorUtil set before
     * they run.
     */
    @Autowired
    private SimpleActivityExecutor executor;
    @Autowired
    private ErrorUtil errorUtil;
    @Autowired
    private VcTaskMonitor vcTaskMonitor;
    
    public PowerImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
        this.vlsiUtil = vlsiUtil;
        this.vapiUtil = vapiUtil;
    }
    
    @Override
    public void get(String vm, AsyncContext<Info> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        // On a null client no activity is submitted and this method sends no reply itself;
        // createVlsiClient is the only code here that has been given the AsyncContext.
        if(vlsiClient == null) {
            return;
        }
        GetActivity activity = new GetActivity(vlsiClient, vm);
        ListenableFuture<Info> f = executor.submit(activity);
        // Attaching after submit is fine: Guava's addCallback still fires if the future has
        // already completed, so a fast activity is not missed.
        Futures.addCallback(f, new ActivityFutureCallback<Info>(asyncContext, errorUtil));
    }

    @Override
    public void start(String vm, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if(vlsiClient == null) {
            return;
        }
        // start, stop, suspend and reset differ from get only in the activity class and in
        // producing Void instead of Info.
        PowerOnActivity activity = new PowerOnActivity(vlsiClient, vm);
        ListenableFuture<Void> f = executor.submit(activity);
        Futures.addCallback(f, new ActivityFutureCallback<Void>(asyncContext, errorUtil));
    }

    @Override
    public void stop(String vm, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if(vlsiClient == null) {
            return;
        }
        PowerOffActivity activity = new PowerOffActivity(vlsiClient, vm);
        ListenableFuture<Void> f = executor.submit(activity);
        Futures.addCallback(f, new ActivityFutureCallback<Void>(asyncContext, errorUtil));        
    }

    @Override
    public void suspend(String vm, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if(vlsiClient == null) {
            return;
        }
        SuspendActivity activity = new SuspendActivity(vlsiClient, vm);
        ListenableFuture<Void> f = executor.submit(activity);
        Futures.addCallback(f, new ActivityFutureCallback<Void>(asyncContext, errorUtil));        
    }

    @Override
    public void reset(String vm, AsyncContext<Void> asyncContext) {
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if(vlsiClient == null) {
            return;
        }
        ResetActivity activity = new ResetActivity(vlsiClient, vm);
        ListenableFuture<Void> f = executor.submit(activity);
        Futures.addCallback(f, new ActivityFutureCallback<Void>(asyncContext, errorUtil));        
    }
}
