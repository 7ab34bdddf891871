/*
 * Serves the CPU get and update operations of a vAPI provider by turning each request into an
 * activity on the shared executor. Each method first obtains a VLSI client from the request
 * context and builds a CpuGetActivity or CpuUpdateActivity for the given VM. It then submits the
 * activity and attaches an ActivityFutureCallback that holds the context and errorUtil. The
 * methods return right after submission, so the reply to the caller comes from the callback when
 * the activity's future completes, not from the method itself.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.hardware.cpu;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.hardware.CpuProvider;
import com.vmware.vcenter.vm.hardware.CpuTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides Initial CPU Support
 */
public class CpuImpl implements CpuProvider {

    @Autowired
    private SimpleActivityExecutor executor;

    @Autowired
    private ErrorUtil errorUtil;
    
    private VapiUtil vapiUtil;

    private VlsiUtil vlsiUtil;

    /**
     * The constructor for CpuImpl.
     */
    public CpuImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
       this.vlsiUtil = vlsiUtil;
       this.vapiUtil = vapiUtil;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.vmware.vcenter.vm.hardware.CpuProvider#get(java.lang.String,
     * com.vmware.vapi.bindings.server.AsyncContext)
     */
    @Override
    public void get(final String vm, final AsyncContext<CpuTypes.Info> acontext) {

       // A null client ends the request here: no activity is submitted and no callback is
       // attached, so nothing in this method replies on acontext.
       Client vlsiClient = vlsiUtil.createVlsiClient(acontext);

       if (vlsiClient == null) {
           return;
       }

       final CpuGetActivity activity = new CpuGetActivity(vlsiClient, vm);
       ListenableFuture<CpuTypes.Info> lf = executor.submit(activity);

       final ActivityFutureCallback<CpuTypes.Info> cb =
               new ActivityFutureCallback<CpuTypes.Info>(acontext, errorUtil);

       // The callback is attached after submit, and Guava still runs it if the future has already
       // completed by then.
       Futures.addCallback(lf, cb);
    }

    /*
     * (non-Javadoc)
     * @see com.vmware.vcenter.vm.hardware.CpuProvider#update(java.lang.String,
     * com.vmware.vcenter.vm.hardware.CpuTypes.UpdateSpec,
     * com.vmware.vapi.bindings.server.AsyncContext)
     */
    @Override
    public void update(final String vm, final CpuTypes.UpdateSpec spec,
            final AsyncContext<Void> acontext) {

        Client vlsiClient = vlsiUtil.createVlsiClient(acontext);

        if (vlsiClient == null) {
            return;
        }

        final CpuUpdateActivity activity =
                   new CpuUpdateActivity(vlsiClient, vm, spec);
        // The update future carries Void, so a successful update has no value to pass on through
        // the callback.
        ListenableFuture<Void> lf = executor.submit(activity);

        final ActivityFutureCallback<Void> cb =
                   new ActivityFutureCallback<Void>(acontext,
                                                    errorUtil);

        Futures.addCallback(lf, cb);
    }
}
