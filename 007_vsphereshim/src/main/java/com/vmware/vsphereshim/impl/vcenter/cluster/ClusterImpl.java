/*
 * Serves the vAPI cluster get and list calls without blocking. Each call builds an activity that
 * holds a query factory taken from the request context, submits it to the shared executor, and
 * attaches an ActivityFutureCallback that passes the result or error to the AsyncContext. Both
 * methods return as soon as the activity is submitted.
 */
package com.vmware.vsphereshim.impl.vcenter.cluster;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.ClusterProvider;
import com.vmware.vcenter.ClusterTypes;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ClusterImpl implements ClusterProvider {
    /**
     * Field-injected by Spring, so both fields are still null while the constructor runs and are
     * only used from get and list.
     */
    @Autowired
    private SimpleActivityExecutor executor;
    @Autowired
    private ErrorUtil errorUtil;

    private VapiUtil vapiUtil;
    private VlsiUtil vlsiUtil;

    public ClusterImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
        this.vlsiUtil = vlsiUtil;
        this.vapiUtil = vapiUtil;
    }

    @Override
    public void get(String cluster, AsyncContext<ClusterTypes.Info> asyncContext) {
        // The query factory is obtained per request from the AsyncContext, so each activity
        // queries on behalf of that request.
        ClusterGetActivity activity = new ClusterGetActivity(vlsiUtil,
                vapiUtil.getQueryFactory(asyncContext), cluster);
        ListenableFuture<ClusterTypes.Info> future =
                executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(
                asyncContext, errorUtil));
    }

    @Override
    public void list(ClusterTypes.FilterSpec filter,
                     AsyncContext<List<ClusterTypes.Summary>> asyncContext) {
        // A null filter is replaced with an empty FilterSpec. ClusterListActivity reads the
        // filter's getters without a null check, and an empty spec adds no conditions.
        if (filter == null) {
            filter = new ClusterTypes.FilterSpec();
        }

        ClusterListActivity activity = new ClusterListActivity(vlsiUtil,
                vapiUtil.getQueryFactory(asyncContext), filter);
        ListenableFuture<List<ClusterTypes.Summary>> future =
                executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(
                asyncContext, errorUtil));
    }
}
