package com.vmware.vsphereshim.impl.cis.session;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.cis.SessionProvider;
import com.vmware.cis.SessionTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphere.client.SolutionUser;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.StringFormattingLogger;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of the CIS session provider. Each operation is run as an
 * activity on the executor.
 */
public class SessionImpl implements SessionProvider {
    /**
     * Logger used only when a create request arrives without credentials.
     */
    private static final StringFormattingLogger logger = StringFormattingLogger.get(SessionImpl.class);

    /** The service to be used for asynchronous execution of operations */
    @Autowired
    private SimpleActivityExecutor executor;

    /** The Error Util to be used */
    @Autowired
    private ErrorUtil errorUtil;

    /** The vlsi util to be used for vlsi access */
    private final VlsiUtil vlsiUtil;

    /**
     * Its private key signs SAML token logins. It is passed only to create activities.
     */
    private final SolutionUser solutionUser;

    /**
     * The executor and error util are injected into fields after construction, so neither is
     * usable from this constructor.
     */
    public SessionImpl(VlsiUtil vlsiUtil, SolutionUser solutionUser) {
        this.vlsiUtil = vlsiUtil;
        this.solutionUser = solutionUser;
    }

    /* (non-Javadoc)
     * @see com.vmware.cis.SessionProvider#create(com.vmware.vapi.bindings.server.AsyncContext)
     */
    @Override
    public void create(AsyncContext<char[]> asyncContext) {
        // Start the create activity
        ExecutionContext executionContext = asyncContext.getInvocationContext()
                .getExecutionContext();
        // Create is the only operation that checks credentials itself. Delete and get depend on
        // the client built from the async context.
        ExecutionContext.SecurityContext securityContext = executionContext
                .retrieveSecurityContext();
        // Without a security context no client or activity is created. The caller gets
        // Unauthenticated at once.
        if (securityContext == null) {
            logger.info("Login attempt without credentials. "
                    + "Reporting Unauthenticated.");
            asyncContext.setError(ErrorLib.createUnauthenticated());
            return;
        }

        // Create the client without an async context, as no session exists yet
        Client vlsiClient = vlsiUtil.createVlsiClient(null);

        // The activity reads the scheme from the security context and decides between token and
        // password login.
        SessionCreateActivity activity =
                new SessionCreateActivity(vlsiClient, securityContext, solutionUser);
        ListenableFuture<char[]> future = executor.submit(activity);
        // The callback completes asyncContext with the activity's result or its error.
        Futures.addCallback(future,
                new ActivityFutureCallback(asyncContext, errorUtil));

    }

    /* (non-Javadoc)
     * @see com.vmware.cis.SessionProvider#delete(com.vmware.vapi.bindings.server.AsyncContext)
     */
    @Override
    public void delete(AsyncContext<Void> asyncContext) {
        // Unlike create, this client is built from the async context, so it carries the caller's
        // session.
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        // A null client ends the call here. No activity is submitted, and this method sets no
        // result or error on asyncContext.
        if (vlsiClient == null) {
            // No client could be created. Just exit
            return;
        }

        SessionDeleteActivity activity =
                new SessionDeleteActivity(vlsiClient);
        ListenableFuture<Void> future = executor.submit(activity);
        Futures.addCallback(future,
                new ActivityFutureCallback(asyncContext, errorUtil));
    }

    /* (non-Javadoc)
     * @see com.vmware.cis.SessionProvider#get(com.vmware.vapi.bindings.server.AsyncContext)
     */
    @Override
    public void get(AsyncContext<SessionTypes.Info> asyncContext) {
        // The client carries the caller's session from the async context. The activity reports
        // that session.
        Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);
        // As in delete, a null client submits nothing, and this method sets nothing on
        // asyncContext.
        if (vlsiClient == null) {
            // No client could be created. Just exit
            return;
        }

        SessionGetActivity activity = new SessionGetActivity(
                vlsiClient);
        ListenableFuture<SessionTypes.Info> future = executor.submit(activity);
        Futures.addCallback(future,
                new ActivityFutureCallback(asyncContext, errorUtil));
    }

}
