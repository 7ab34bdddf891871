/*
 * Serves the folder list call: it turns a missing filter into an empty one and wraps it, with a
 * query factory taken from the call context, in a FolderListActivity. It submits the activity to
 * the injected executor, and an ActivityFutureCallback then delivers the result or the error
 * through the same context.
 */
package com.vmware.vsphereshim.impl.vcenter.folder;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.FolderProvider;
import com.vmware.vcenter.FolderTypes;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class provides the implementation of com.vmware.vcenter.FolderProvider interface.
 *
 */
public class FolderImpl implements FolderProvider {
    private static final Logger logger = LoggerFactory.getLogger(FolderImpl.class);
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

    @Autowired
    private SimpleActivityExecutor executor;

    @Autowired
    private ErrorUtil errorUtil;

    private VapiUtil vapiUtil;
    private VlsiUtil vlsiUtil;

    /**
     * Only the two helpers come in through the constructor. The executor and the error helper are
     * field-injected, so list relies on injection having filled them first.
     */
    public FolderImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
        this.vlsiUtil = vlsiUtil;
        this.vapiUtil = vapiUtil;
    }

    @Override
    public void list(FolderTypes.FilterSpec filter, AsyncContext<List<FolderTypes.Summary>> ctx) {
        // A null filter becomes a fresh FilterSpec, so the activity can read its properties
        // without checking the spec itself for null.
        if (filter == null) {
            filter = new FolderTypes.FilterSpec();
        }
        FolderListActivity activity =
            new FolderListActivity(vlsiUtil, vapiUtil.getQueryFactory(ctx), filter);
        // submit does not block, so list returns before the query runs; the callback completes ctx
        // once the future settles.
        ListenableFuture<List<FolderTypes.Summary>> future = executor.submit(activity);
        Futures.addCallback(future, new ActivityFutureCallback<List<FolderTypes.Summary>>(ctx, errorUtil));
    }
}
