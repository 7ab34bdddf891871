/*
 * Serves the resource pool get and list calls without blocking. Each call builds an activity whose
 * query factory comes from the request's AsyncContext, submits it to the executor, and attaches an
 * ActivityFutureCallback that later completes that same context with the result or error. executor
 * and errorUtil are set by field injection rather than the constructor, so both have to be present
 * before get or list is called.
 */
package com.vmware.vsphereshim.impl.vcenter.resourcepool;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.ResourcePoolProvider;
import com.vmware.vcenter.ResourcePoolTypes;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ResourcePoolImpl implements ResourcePoolProvider {

    private static final Logger logger = LoggerFactory.getLogger(ResourcePoolImpl.class);
    private static final LocalizableMessageFactory messageFactory = MessageLib
            .getMessageFactory();

    @Autowired
    private SimpleActivityExecutor executor;
    @Autowired
    private ErrorUtil errorUtil;
    private VapiUtil vapiUtil;
    private VlsiUtil vlsiUtil;

    public ResourcePoolImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
        this.vlsiUtil = vlsiUtil;
        this.vapiUtil = vapiUtil;
    }

    @Override
    public void get(String resourcePool, AsyncContext<ResourcePoolTypes.Info> asyncContext) {

        // The query factory is taken from this call's asyncContext, so every activity runs its
        // queries for the request that started it.
        ResourcePoolGetActivity activity = new ResourcePoolGetActivity(vlsiUtil,
                vapiUtil.getQueryFactory(asyncContext), resourcePool);
        ListenableFuture<ResourcePoolTypes.Info> future =
                executor.submit(activity);
        // The method returns right away; the reply reaches the caller only when this callback
        // fires on the activity's future.
        Futures.addCallback(future, new ActivityFutureCallback<ResourcePoolTypes.Info>(asyncContext, errorUtil));
    }

    @Override
    public void list(
            ResourcePoolTypes.FilterSpec filter,
            AsyncContext<List<ResourcePoolTypes.Summary>> asyncContext) {

        // A null filter becomes a default FilterSpec, so the list activity can call its getters
        // directly; sets that are null or empty add no query condition there.
        if (filter == null) {
            filter = new ResourcePoolTypes.FilterSpec();
        }

        ResourcePoolListActivity activity = new ResourcePoolListActivity(vlsiUtil,
                vapiUtil.getQueryFactory(asyncContext), filter);
        ListenableFuture<List<ResourcePoolTypes.Summary>> future = executor.submit(activity);
        // The list result travels the same way as get, through a callback that completes
        // asyncContext, with errorUtil passed along to it.
        Futures.addCallback(future, new ActivityFutureCallback<List<ResourcePoolTypes.Summary>>(asyncContext,
                errorUtil));
    }
}
