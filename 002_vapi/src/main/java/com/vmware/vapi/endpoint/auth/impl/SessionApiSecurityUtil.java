/*
 * Runs one API call that needs a child session of a master session, and creates that child session
 * through a session manager's login when needed. invokeSessionfullMethod picks the path. An
 * existing child session is used directly by invokeNextProviderRecreateSession. Otherwise
 * createNewSession logs in through loginApiProvider, stores the new ApiMethodSession in
 * masterSession, then calls nextApiProvider with it. If a call on an existing child session comes
 * back unauthenticated, that session is removed and a single relogin and retry is made. Every
 * outcome, login failures included, ends on the asyncHandle given to the constructor, through
 * setResult or setError.
 */
package com.vmware.vapi.endpoint.auth.impl;

import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.SecretValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.endpoint.common.Callback;
import com.vmware.vapi.endpoint.common.RemoteCommunicationException;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.session.MethodSession;
import com.vmware.vapi.endpoint.vapi.ApiException;
import com.vmware.vapi.endpoint.vapi.ApiMethodSession;
import com.vmware.vapi.endpoint.vapi.ApiMethodSessionScheme;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;
import com.vmware.vapi.endpoint.vapi.context.SessionManagerFacade;

/**
 * All state is fixed at construction for one method, input and result handle, and the asynchronous
 * callbacks read those final fields when they fire.
 */
class SessionApiSecurityUtil {
    private static Logger LOGGER = Logger.get(SessionApiSecurityUtil.class);

    private final ExecutionContext ctx;
    private final MethodIdentifier method;
    private final DataValue input;
    private final MasterSession masterSession;
    private final SecuritySchemeProvider securitySchemeProvider;
    private final ApiProvider nextApiProvider;
    private final ApiProvider loginApiProvider;
    private final AsyncHandle<MethodResult> asyncHandle;
    /**
     * The child session already held by the master session for this session manager, or null when
     * there is none; it decides the path taken in invokeSessionfullMethod.
     */
    private final MethodSession apiSession;
    private final ApiMethodSessionScheme sessionScheme;
    /**
     * This field, sessionManagerFacade and apiProviderUrl are used only to build the
     * ApiMethodSession after a successful login.
     */
    private final ExecutionContext.ApplicationData childSessionAppData;
    private final SessionManagerFacade sessionManagerFacade;
    private final String apiProviderUrl;

    protected SessionApiSecurityUtil(ExecutionContext ctx,
        MethodIdentifier method, DataValue input, MasterSession masterSession, SecuritySchemeProvider securitySchemeProvider,
        ApiProvider nextApiProvider, ApiProvider loginApiProvider, AsyncHandle<MethodResult> asyncHandle,
        MethodSession apiSession, ApiMethodSessionScheme sessionScheme, ExecutionContext.ApplicationData childSessionAppData,
        SessionManagerFacade sessionManagerFacade, String apiProviderUrl) {
        this.ctx = ctx;
        this.method = method;
        this.input = input;
        this.masterSession = masterSession;
        this.securitySchemeProvider = securitySchemeProvider;
        this.nextApiProvider = nextApiProvider;
        this.loginApiProvider = loginApiProvider;
        this.asyncHandle = asyncHandle;
        this.apiSession = apiSession;
        this.sessionScheme = sessionScheme;
        this.childSessionAppData = childSessionAppData;
        this.sessionManagerFacade = sessionManagerFacade;
        this.apiProviderUrl = apiProviderUrl;
    }

    void invokeSessionfullMethod() {
        if (apiSession != null) {
            //There is a session in the security context - a child of the master session.
            invokeNextProviderRecreateSession();
        } else {
            //There is no session specified in the security context.
            createNewSession(asyncHandle);
        }
    }

    private void createNewSession(AsyncHandle<MethodResult> asyncHandle) {
        LOGGER.debug(
                "Session for session manager {0} not found in current master session. Will try to create new one", sessionScheme.sessionManager());
        // The incoming call's security context is passed on unchanged; createSession accepts it
        // only if it carries the session-id authentication scheme, that is, if the caller is on a
        // master session.
        SecurityContext security = ctx.retrieveSecurityContext();
        createSession(security, newSessionListener(asyncHandle));
    }

    /**
     * A successful login first registers the session in the master session and then runs the real
     * call with it, so later calls on the same master session can find it; failures are translated
     * by onNewSessionFailed.
     */
    Callback<ApiMethodSession> newSessionListener(final AsyncHandle<MethodResult> asyncHandle) {
        return new Callback<ApiMethodSession>() {
            @Override
            public void onResult(ApiMethodSession result) {
                LOGGER.info("Created child session with session manager {0} for session {1}.",
                        sessionScheme.sessionManager(), masterSession);
                newSessionCreated(asyncHandle, result);
            }

            @Override
            public void onError(RuntimeException error) {
                LOGGER.warn(error, "Failed to create child session with session manager {0} for session {1}.",
                            sessionScheme.sessionManager(), masterSession);
                onNewSessionFailed(asyncHandle, error);
            }
        };
    }

    private void newSessionCreated(AsyncHandle<MethodResult> asyncHandle, ApiMethodSession result) {
        masterSession.addMethodSession(result);
        invokeNextProvider(asyncHandle, result);
    }

    /**
     * Maps login failures onto the handle. An ApiException becomes a normal MethodResult with null
     * output and the session manager's error value. A RemoteCommunicationException passes through
     * as an error; this covers every transport failure and the wrong-output case. Anything else,
     * such as the IllegalArgumentException from createSession's checks, is wrapped in "Cannot
     * create session".
     */
    private void onNewSessionFailed(AsyncHandle<MethodResult> asyncHandle, Throwable error) {
        if (error instanceof ApiException) {
            LOGGER.trace(error, "Session manager {0} returned error or unknown response.",
                         sessionScheme.sessionManager());

            asyncHandle.setResult(new MethodResult(null, ((ApiException) error).getApiError()));
        } else if (error instanceof RemoteCommunicationException) {
            LOGGER.debug(error, "Communication error while trying to create session with session manager {0}.",
                         sessionScheme.sessionManager());

            asyncHandle.setError((RemoteCommunicationException) error);
        } else {
            LOGGER.debug(error, "Error while trying to create session with session manager {0}.",
                         sessionScheme.sessionManager());

            asyncHandle.setError(new RuntimeException("Cannot create session", error));
        }
    }

    void createSession(SecurityContext securityContext, final Callback<ApiMethodSession> asyncCallback) {
        final ApiMethodSessionScheme apiMethodSessionScheme = sessionScheme;

        if (apiMethodSessionScheme == null) {
            LOGGER.error("Missing session scheme. Possible program error");
            asyncCallback.onError(new IllegalArgumentException("No Session scheme"));
            return;
        }
        // A null context or any scheme id other than session_id fails through the callback instead
        // of throwing, so the error still reaches the caller's handle.
        if (securityContext == null || !"com.vmware.vapi.std.security.session_id".equals(
                 securityContext.getProperty("authn_scheme_id"))) {
            LOGGER.error("Possible program error. We should not be creating sessions if a master session does not exist");
            asyncCallback.onError(new IllegalArgumentException(
                             "Expecting SESSION_ID auth scheme for creating session"));
            return;
        }

        // Login runs with the caller's security context but without application data, unlike the
        // forwarded call, which keeps the application data from ctx.
        ExecutionContext executionContext = new ExecutionContext(null, securityContext);
        // For a session manager M, M.login is tried first. If the security scheme provider says it
        // cannot take an HoK credential, M.create is tried. If neither can, the callback gets an
        // error and no remote call is made.
        MethodIdentifier login = new MethodIdentifier(apiMethodSessionScheme.sessionManager(), "login");
        // Fall back to the "create" method when "login" cannot use HoK.
        if (!securitySchemeProvider.supportsHoK(login)) {
            LOGGER.debug("Create session method \"{0}\" cannnot use HoK credential. This is not supported.", login);
            login = new MethodIdentifier(apiMethodSessionScheme.sessionManager(), "create");

            if (!securitySchemeProvider.supportsHoK(login)) {
                LOGGER.debug("Create session method \"{0}\" cannnot use HoK credential. This is not supported.", login);
                asyncCallback.onError(new IllegalArgumentException("Login method does not support HoK."));
                return;
            }
        }

        // The chosen operation is invoked with an empty "operation-input" structure; its
        // completion arrives on loginCompletedListener and from there on asyncCallback.
        loginApiProvider.invoke(login.getInterfaceIdentifier().getName(), login.getName(),
                new StructValue("operation-input"), executionContext, loginCompletedListener(asyncCallback, login));
    }

    private AsyncHandle<MethodResult> loginCompletedListener(final Callback<ApiMethodSession> asyncCallback,
                                                             final MethodIdentifier login) {
        return new AsyncHandle<MethodResult>() {

            @Override
            public void updateProgress(DataValue progress) {
                LOGGER.trace("Login progress {0}", progress);
            }

            @Override
            public void setResult(MethodResult result) {
                onLoginResult(asyncCallback, result, login);
            }

            // Transport failures of the login call are wrapped as RemoteCommunicationException, so
            // onNewSessionFailed reports them through setError without further wrapping.
            @Override
            public void setError(RuntimeException r) {
                LOGGER.debug(r, "Login completed with exception");
                asyncCallback.onError(new RemoteCommunicationException(
                        "Failed to invoke " + login, r));
            }
        };
    }

    /**
     * An error value from the session manager becomes an ApiException. Otherwise the output must
     * be a SecretValue whose characters are the new session id; it is wrapped into an
     * ApiMethodSession with this call's scheme and session data.
     */
    private void onLoginResult(Callback<ApiMethodSession> asyncCallback, MethodResult result,
                               MethodIdentifier login) {
        LOGGER.trace("Login returned result {0}", result);
        ErrorValue error = result.getError();
        if (error != null) {
            LOGGER.debug("Login completed with error {0}", error);
            asyncCallback.onError(new ApiException(error));
            return;
        }

        DataValue output = result.getOutput();
        if (!(output instanceof SecretValue)) {
            LOGGER.warn("Expected login method {0} to return SecretValue but got {1}",
                    login, output.getType());
            asyncCallback.onError(new RemoteCommunicationException("Expected SecretValue from "
                    + login + " method but got " + output.getType()));
            return;
        }

        LOGGER.trace("Login with {0} completed successfully", login);
        char[] sessionId = ((SecretValue)output).getValue();
        asyncCallback.onResult(new ApiMethodSession(sessionId, sessionScheme, childSessionAppData,
                sessionManagerFacade, apiProviderUrl));
    }

    private void invokeNextProviderRecreateSession() {

        LOGGER.debug("Invoking method with recreated session {0} with session {1} in master session {2}.",
                method, apiSession, masterSession);
        // The child session's id replaces the caller's security context for the forwarded call,
        // while the application data from the original context is kept.
        SecurityContext apiSecCtx = SecurityContextFactory.createSessionSecurityContext(apiSession.getId());

        ExecutionContext newCtx = new ExecutionContext(ctx.retrieveApplicationData(), apiSecCtx);

        // This handle intercepts only setResult. Progress and errors go straight to the caller,
        // while results are checked for the unauthenticated case.
        final AsyncHandle<MethodResult> recreateSession_AsyncHandle = createAsyncHandleRecreateSession();
        nextApiProvider.invoke(method.getInterfaceIdentifier().getName(), method.getName(), input, newCtx,
                recreateSession_AsyncHandle);

        LOGGER.debug("Completed sending request on recreated session for method {0} with session {1} in master session {2}.",
                method, apiSession, masterSession);
    }

    private AsyncHandle<MethodResult> createAsyncHandleRecreateSession() {
        return new AsyncHandle<MethodResult>() {

            @Override
            public void updateProgress(DataValue progress) {
                asyncHandle.updateProgress(progress);
            }

            @Override
            public void setResult(MethodResult result) {
                onNextProviderRecreateSession_Result(result);
            }

            @Override
            public void setError(RuntimeException r) {
                asyncHandle.setError(r);
            }
        };
    }

    private void onNextProviderRecreateSession_Result(MethodResult result) {
        // Only the standard unauthenticated error triggers a relogin; any other result, other
        // errors included, goes to the caller as is.
        if (result.getError() != null
                && "com.vmware.vapi.std.errors.unauthenticated".equals(result.getError().getName())) {

            // the child session is no longer authenticated
            LOGGER.debug("Child session was Unauthenticated {0}, trying to relogin", apiSession);
            // The stale session is dropped before relogin so that it is not found again; on
            // success, newSessionCreated adds the replacement to the master session.
            masterSession.removeMethodSession(apiSession.getKey());
            LOGGER.trace("Removed method session");

            // The retry uses this plain forwarding handle, not createAsyncHandleRecreateSession. A
            // second unauthenticated result therefore reaches the caller instead of causing
            // another relogin. Login failures also end here through onNewSessionFailed.
            final AsyncHandle<MethodResult> loginAsyncHandle = new AsyncHandle<MethodResult>() {

                @Override
                public void updateProgress(DataValue progress) {
                    LOGGER.trace("Login progress {0}", progress);
                }

                @Override
                public void setResult(MethodResult result) {
                    asyncHandle.setResult(result);
                    LOGGER.trace("Invocation of invokeNextProvider after session recreation passed");
                }

                @Override
                public void setError(RuntimeException r) {
                    LOGGER.trace(r, "Login error");
                    asyncHandle.setError(r);
                }
            };

            // createNewSession reads the security context from the original ctx, so the relogin
            // happens under the same master session as the first attempt.
            createNewSession(loginAsyncHandle); //relogin

        } else {
            LOGGER.trace("Setting result");
            asyncHandle.setResult(result);
        }
    }

    /**
     * Called only after a fresh login; the apiSession parameter shadows the field, which here is
     * either null or the session just removed.
     */
    private void invokeNextProvider(AsyncHandle<MethodResult> asyncHandle, MethodSession apiSession) {

        LOGGER.debug("Invoking method {0} with session {1} in master session {2}.", method,
                apiSession, masterSession);

        SecurityContext apiSecCtx = SecurityContextFactory.createSessionSecurityContext(apiSession.getId());
        ExecutionContext newCtx = new ExecutionContext(ctx.retrieveApplicationData(), apiSecCtx);

        nextApiProvider.invoke(method.getInterfaceIdentifier().getName(), method.getName(), input, newCtx,
                asyncHandle);

        LOGGER.debug("Completed sending request for method {0} with session {1} in master session {2}.", method,
                apiSession, masterSession);

    }
}
