/*
 * Lists guest customization specs. It creates a VLSI client for the request, wraps it with the
 * filter in a CustomizationSpecsListActivity, and submits that to the shared activity executor. It
 * returns without waiting: a callback on the activity's future completes the caller's AsyncContext
 * with either the summary list or an error.
 */
package com.vmware.vsphereshim.impl.vcenter.guest.customizationspecs;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.guest.CustomizationSpecsProvider;
import com.vmware.vcenter.guest.CustomizationSpecsTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * VLSI provider implementation for Customization Specs at Guest OS
 */
public class CustomizationSpecsImpl implements CustomizationSpecsProvider {

    private final static Logger logger = LoggerFactory.getLogger(CustomizationSpecsImpl.class);
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

    /**
     * The executor and errorUtil fields are injected by Spring after construction. Only vlsiUtil
     * comes through the constructor.
     */
    @Autowired
    private SimpleActivityExecutor executor;
    @Autowired
    private ErrorUtil errorUtil;
    private VlsiUtil vlsiUtil;

    public CustomizationSpecsImpl(VlsiUtil vlsiUtil) {
        this.vlsiUtil = vlsiUtil;
    }

    @Override
    public void list(CustomizationSpecsTypes.FilterSpec filter, AsyncContext<List<CustomizationSpecsTypes.Summary>> asyncContext) {
        // No VIM version is passed here, unlike the call that takes an explicit version. A null
        // client ends the call immediately without submitting an activity.
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        if (vlsiClient == null) {
            return;
        }

        // A null filter is replaced with an empty FilterSpec, so the activity always receives a
        // non-null filter.
        if (filter == null) {
            filter = new CustomizationSpecsTypes.FilterSpec();
        }

        ExecutionContext executionContext  = asyncContext.getInvocationContext().getExecutionContext();
        CustomizationSpecsListActivity activity = new CustomizationSpecsListActivity(vlsiUtil, vlsiClient,
                executionContext, filter);
        // The result list is delivered through ActivityFutureCallback, which completes
        // asyncContext once the activity finishes or fails.
        ListenableFuture<List<CustomizationSpecsTypes.Summary>> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<>(asyncContext, errorUtil));
    }
}
