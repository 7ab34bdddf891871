package com.vmware.vapi.endpoint.session;

import com.vmware.vapi.ErrorValueFactory;
import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.diagnostics.LogDiagnosticUtil;
import com.vmware.vapi.diagnostics.LogDiagnosticsConfigurator;
import com.vmware.vapi.diagnostics.Slf4jMDCLogConfigurator;
import com.vmware.vapi.endpoint.common.Callback;
import com.vmware.vapi.endpoint.common.UnacceptableResponseException;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.util.async.DecoratorAsyncHandle;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * Loads the master session for an incoming request and releases it once the
 * operation has completed.
 */
public class SessionFacade implements InitializingBean {

    private static final Logger LOGGER = Logger.get(SessionFacade.class);

    /**
     * Per-instance configurator that installs the captured diagnostic context inside the handle
     * callbacks and clears it afterwards.
     */
    private final LogDiagnosticsConfigurator logDiag = new Slf4jMDCLogConfigurator();

    private MasterSessionManager sessionManager;

    private MessageFactory messageFactory;

    /**
     * Looks up the master session for the session id carried in the security
     * context and passes it to the callback. The callback receives null when
     * the request carries no session id, and the error when the lookup fails.
     */
    public void loadSession(ExecutionContext.SecurityContext security, Callback<MasterSession> callback) {
        LOGGER.trace("Looking up local cache for session...");
        char[] sessionId;
        // The callback gets the session (null if startRequest finds none), null for a request
        // without a session id, or onError for a RuntimeException. Because onResult runs inside
        // the try, a RuntimeException thrown by the callback itself is also passed to onError.
        try {
            sessionId = retrieveMasterSessionId(security);
            if (null != sessionId) { // found existing session
                // The matching completeRequest call is made by the handle returned from
                // createReleaseSessionDecorator.
                MasterSession session = sessionManager.startRequest(sessionId);
                LOGGER.trace("Session found={0}.", session != null);
                callback.onResult(session);
            } else {
                // return null when we don't have session id
                callback.onResult(null);
            }
        } catch (RuntimeException because) {
            callback.onError(because);
        }
    }

    /**
     * Decorates the asyncHandle of an operation so that the
     * {@link MasterSession} used by the operation is released once the
     * operation sets its result or error.
     *
     * @param asyncHandle
     *            AsyncHandle of the invoked operation
     * @param masterSession
     *            MasterSession for the session while executing the method
     *            passed into this method
     * @param method
     *            The operation that has been executed for the session passed
     *            into this method
     * @param requestId
     *            The request id associated with this operation call
     * @param ctx
     *            The execution context providing the log diagnostic context
     * @return a Decorated {@link AsyncHandle} for the one passed into this
     *         method, which releases the session when the operation completes
     */
    public AsyncHandle<MethodResult> createReleaseSessionDecorator(final AsyncHandle<MethodResult> asyncHandle,
            final MasterSession masterSession, final MethodIdentifier method, final String requestId,
            ExecutionContext ctx) {
        // Captured on the calling thread now. The handle methods may run later on another thread,
        // so each one re-installs this context and clears it in finally.
        final Map<String, String> diag = LogDiagnosticUtil.getDiagnosticContext(ctx);
        return new DecoratorAsyncHandle<MethodResult>(asyncHandle) {

            @Override
            public void setResult(MethodResult result) {
                try {
                    logDiag.configureContext(diag);
                    // A null session is allowed; requests without a session id still get a
                    // decorated handle.
                    if (masterSession != null) {
                        sessionManager.completeRequest(masterSession);
                    }
                    LOGGER.debug("Completing request for session {0} method {1} with uuid {2}.", masterSession, method,
                            requestId);
                    // A null result is forwarded without logging an error.
                    if (result != null && !result.success()) {
                        LOGGER.debug("Operation completed with error {0}", result.getError());
                    }
                    // Not faulting - proceed to decorated session
                    decorated.setResult(result);
                } finally {
                    logDiag.cleanUpContext(LogDiagnosticUtil.getDiagnosticKeys());
                }
            }

            @Override
            public void setError(RuntimeException error) {
                try {
                    logDiag.configureContext(diag);
                    LOGGER.error(error,
                            "Unexpected error occurred while executing the call with session {0} "
                                    + "for method {1} with uuid {2}.",
                            masterSession, method, requestId);
                    // The session is released before the error is translated. A RuntimeException
                    // from releasing, translating or delivering goes to the catch below.
                    if (masterSession != null) {
                        sessionManager.completeRequest(masterSession);
                    }
                    // On this path the raw exception never reaches the decorated handle; it is
                    // replaced by a standard error value.
                    ErrorValue translatedError = translateError(error);
                    decorated.setResult(MethodResult.newErrorResult(translatedError));
                } catch (RuntimeException ex) {
                    // Delivering the translated error failed; fall back to
                    // passing the original error to the decorated handle
                    LOGGER.error(ex, "Unexpected error occurred while processing response for the client."
                            + " Response can not be delivered.");
                    try {
                        // This can follow a partly failed setResult on the same handle. If it
                        // throws too, the failure is only logged and nothing reaches the client.
                        decorated.setError(error);
                        LOGGER.info("Successfully set error to the client and possibly closed client connection");
                    } catch (RuntimeException e) {
                        LOGGER.error(e, "Cannot emergency close the connection");
                    }
                } finally {
                    logDiag.cleanUpContext(LogDiagnosticUtil.getDiagnosticKeys());
                }
            }
        };
    }

    private ErrorValue translateError(RuntimeException error) {
        // UnacceptableResponseException maps to internal_server_error with the badGateway message;
        // every other exception maps to service_unavailable.
        if (error instanceof UnacceptableResponseException) {
            return ErrorValueFactory.buildErrorValue("com.vmware.vapi.std.errors.internal_server_error", new Message[] {
                    messageFactory.buildMessage("com.vmware.vapi.endpoint.badGateway") });
        }
        return ErrorValueFactory.buildErrorValue("com.vmware.vapi.std.errors.service_unavailable", new Message[] {
                messageFactory.buildMessage("com.vmware.vapi.endpoint.cis.ServiceUnavailable") });
    }

    public void setMessageFactory(MessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    /**
     * @param sessionManager
     *            the sessionManager to set
     */
    public void setSessionManager(MasterSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * Reads the master session id from a session-based security context.
     *
     * @return the masterSessionId, or null when the security context is
     *         missing or not session-based.
     */
    char[] retrieveMasterSessionId(ExecutionContext.SecurityContext securityContext) {
        LOGGER.trace("Reading session id from request");
        if (null != securityContext) {
            Object authSchemeId = securityContext.getProperty("authn_scheme_id");
            // Only the session_id scheme yields an id. equals is called on the property, so a
            // non-String value never matches and null is returned.
            if (null != authSchemeId && authSchemeId.equals("com.vmware.vapi.std.security.session_id")) {
                SessionSecurityContext sessionSecurityContext = parseSessionSecurityContext(securityContext);
                char[] sessionId = sessionSecurityContext.getSessionId();
                LOGGER.trace("Retrieved Session Id");
                return sessionId;
            }
            LOGGER.trace("Request secuity context is not sessionful");
        } else {
            LOGGER.trace("No security context to fetch session from");
        }
        return null;
    }

    /**
     * Parses the given security context and return the SessionSecurityContext.
     *
     * @param securityContext
     *            The security context to parse. Should contain a session id.
     * @return The security context with the session id.
     */
    SessionSecurityContext parseSessionSecurityContext(ExecutionContext.SecurityContext securityContext) {
        SessionSecurityContext sessionSecurityContext = SecurityContextFactory
                .parseSessionSecurityContext(securityContext);
        return sessionSecurityContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Every field declared by the runtime class, static ones included, must be non-null after
        // injection; otherwise startup fails with a NullPointerException naming the field.
        for (Field f : getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
