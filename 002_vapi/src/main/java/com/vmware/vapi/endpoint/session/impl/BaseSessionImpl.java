/*
 * Supplies the shared building blocks for login-style session operations: an on/off switch, limits
 * on total and per-user sessions, and helpers that turn a SAML token into a security or execution
 * context. Each setErrorIf... helper either sets a ServiceUnavailable or Unsupported error on the
 * AsyncContext and returns true, or returns false, so a caller stops as soon as one returns true.
 * ActAsTokensCallback receives an act-as token, checks the per-user limit, and asks the
 * MasterSessionManager to create a session whose id becomes the async result. Spring calls
 * afterPropertiesSet after injection, which requires the message factory, session manager and
 * Unauthenticated instance to be set.
 */
package com.vmware.vapi.endpoint.session.impl;

import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.endpoint.common.Callback;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.session.MasterSessionManager;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import org.springframework.beans.factory.InitializingBean;

/**
 * Base implementation for infra session operations.
 * It hosts some common functionality for login and logout
 * operations in different flavors.
 */
public class BaseSessionImpl implements InitializingBean {

    private static final Logger LOGGER =
                                Logger.get(BaseSessionImpl.class);

    private static final String FAILED_LOGIN_MAX_SESSION_COUNT_ID =
            "com.vmware.vapi.endpoint.failedToLoginMaxSessionCountReached";
    private static final String FAILED_LOGIN_MAX_USER_SESSION_COUNT_ID =
            "com.vmware.vapi.endpoint.failedToLoginMaxUserSessionCountReached";

    private static final String FAILED_TOO_MANY_ONGOING_SESSION_REQUESTS =
            "com.vmware.vapi.endpoint.tooManyOngoingSessionRequests";

    /**
     * When false, setErrorIfNotEnabled rejects every call with Unsupported.
     */
    protected boolean enabled = true;
    /**
     * It is volatile, so a manager set through the setter is visible to the threads that later run
     * the callbacks and limit checks.
     */
    protected volatile MasterSessionManager sessionManager;
    protected LocalizableMessageFactory localizableMessageFactory;
    /**
     * The default is 1000 * 60 * 30 = 1,800,000 ms; it is passed unchanged to every session that
     * getSessionId creates.
     */
    protected long maxSessionIdleMilliseconds = 1000 * 60 * 30;   // 30 min
    /**
     * The limit is enforced only when it is greater than 1, so both 0 and 1 leave the session
     * count unchecked.
     */
    protected int maxSessionCount = 0; // Unlimitted
    /**
     * As with maxSessionCount, the per-user check runs only when this value is greater than 1.
     */
    protected int maxSessionsPerUser = 0; // Unlimited by default
    /**
     * onActAsTokenFailed returns this same instance for every failure that is not a
     * RejectedExecutionException.
     */
    protected Unauthenticated unauthenticatedEx;

    /**
     * Checks whether the component is enabled or not
     * @return true, if the component is enabled. False otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Disables/enables the component.
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets the localizable message factory
     * @param localizableMessageFactory
     */
    public void setLocalizableMessageFactory(
            LocalizableMessageFactory localizableMessageFactory) {
        this.localizableMessageFactory = localizableMessageFactory;
    }

    /**
     * Sets the session manager. This method is required
     * @param sessionManager
     */
    public void setSessionManager(
            MasterSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * Sets the maximum session idle milliseconds
     * @param maxSessionIdleMilliseconds
     */
    public void setMaxSessionIdleMilliseconds(long maxSessionIdleMilliseconds) {
        LOGGER.info("Setting session idle timeout to {0} ms",
                        maxSessionIdleMilliseconds);
        this.maxSessionIdleMilliseconds = maxSessionIdleMilliseconds;
    }

    /**
     * Sets the maximum number of sessions supported
     * @param maxSessionCount
     */
    public void setMaxSessionCount(Integer maxSessionCount) {
        // The Integer is unboxed on assignment, so a null argument throws NullPointerException
        // after the log line.
        LOGGER.info("Setting maximum supported session count to {0}",
                        maxSessionCount);
        this.maxSessionCount = maxSessionCount;
    }

    /**
     * Sets the maximum number of sessions supported per user.
     * @param maxSessionsPerUser the number of sessions per user that can be sustained.
     *      If a value less than or equal to 1 is passed the value will be ignored.
     */
    public void setMaxSessionsPerUser(Integer maxSessionsPerUser) {
        LOGGER.info("Setting maximum supported session count per user to {0}",
                        maxSessionsPerUser);
        this.maxSessionsPerUser = maxSessionsPerUser;
    }

    /**
     * Creates a {@link ExecutionContext.SecurityContext} object from the
     * supplied {@link SamlToken}
     *
     * @param token {@link SamlToken} token
     * @return ExecutionContext.SecurityContext
     */
    protected ExecutionContext.SecurityContext createSecurityContextFromToken(SamlToken token) {
        // The token is nested under "security_processor_metadata" in the map, and the scheme id
        // names the SAML bearer-token scheme that goes with it.
        Map<String, Object> authnData = new HashMap<>();
        authnData.put("saml_token", token);

        Map<String, Object> securityContextMap = new HashMap<>();
        securityContextMap.put("security_processor_metadata", authnData);
        securityContextMap.put("authn_scheme_id",
                "com.vmware.vapi.std.security.saml_bearer_token");

        return SecurityContextFactory.createDefaultSecurityContext(securityContextMap);
    }

    /**
     * Creates a {@link ExecutionContext} object from the supplied
     * {@link SamlToken}
     *
     * @param samlToken SAML token
     * @return {@link ExecutionContext} object
     */
    protected ExecutionContext buildExecutionContextFromSamlToken(
                                        SamlToken samlToken) {
        // A fresh random UUID is made on each call, so every execution context built here carries
        // its own "opId" in its application data.
        String opId = UUID.randomUUID().toString();
        ExecutionContext.ApplicationData wireData =
                new ExecutionContext.ApplicationData(
                        Collections.<String, String>singletonMap(
                                "opId",
                                opId));
        ExecutionContext.SecurityContext securityContext =
                createSecurityContextFromToken(samlToken);
        return new ExecutionContext(wireData, securityContext);
    }

    /**
     * Returns true after setting Unsupported when the component is disabled; callers must then
     * return without setting a result.
     */
    protected boolean setErrorIfNotEnabled(AsyncContext<?> asyncContext) {
        if (!enabled) {
            LOGGER.info("Basic authentication attempt made. Functionlity is disabled!");
            asyncContext.setError(new Unsupported());
            return true;
        } else {
            return false;
        }
    }

    protected boolean setErrorIfMaxSessionCountIsReached(
            AsyncContext<?> asyncContext) {
        // The count is read once and used for both the comparison and the message, so the logged
        // and reported numbers match. For example, with a limit of 100, a count of 100 is rejected
        // and a count of 99 passes.
        int currentSessionCount = sessionManager.getSessionCount();
        if (maxSessionCount > 1 && currentSessionCount >= maxSessionCount) {
            LOGGER.warn("Session count is limitted to {0}." +
                    " Existing session are {1}." +
                    " Please retry the login operation",
                    maxSessionCount, currentSessionCount);
            LocalizableMessage message =
                    createErrorMessageTooManySessions(currentSessionCount);
            asyncContext.setError(
                    new ServiceUnavailable(Arrays.asList(message), null));
            return true;
        } else {
            return false;
        }
    }

    /**
     * The message arguments are the limit first and then the current count, in that order.
     */
    protected LocalizableMessage createErrorMessageTooManySessions(
            int currentSessionCount) {
        return localizableMessageFactory.getLocalizableMessage(
                FAILED_LOGIN_MAX_SESSION_COUNT_ID,
                new String[] {
                    Integer.toString(maxSessionCount),
                    Integer.toString(currentSessionCount)
        });
    }

    protected boolean setErrorIfMaxSessionPerUserIsReached(
            AsyncContext<?> asyncContext, final PrincipalId subject) {

        int userSessionCount = sessionManager.getUserSessionCount(subject);
        if (maxSessionsPerUser > 1 &&
                userSessionCount >= maxSessionsPerUser) {

            final String username = subject.getName() + "@" + subject.getDomain();
            LOGGER.warn("User sessions count is limited to {0}." +
                    " Existing sessions are {1} for user {2}." +
                    " Please retry the login operation",
                    maxSessionsPerUser, userSessionCount, username);

            LocalizableMessage message =
                    createErrorMessageTooManyUserSessions(userSessionCount, username);

            asyncContext.setError(
                    new ServiceUnavailable(Arrays.asList(message), null));
            return true;
        }
        return false;
    }

    protected LocalizableMessage createErrorMessageTooManyUserSessions(
            int currentUserSessionCount, final String username) {
        // The arguments are the limit, the user's current count and then name@domain, in that
        // order.
        return localizableMessageFactory.getLocalizableMessage(
                FAILED_LOGIN_MAX_USER_SESSION_COUNT_ID,
                new String[] {
                    Integer.toString(maxSessionsPerUser),
                    Integer.toString(currentUserSessionCount),
                    username
        });
    }

    /**
     * Sets the Unauthenticated exception
     * @param unauthenticated
     */
    public void setUnauthenticatedException(Unauthenticated unauthenticated) {
        this.unauthenticatedEx = unauthenticated;
    }

    /**
     * Callback for ACT AS tokens when creating a session for a user
     *
     * @see Callback
     */
    protected class ActAsTokensCallback implements Callback<SamlToken> {

        /**
         * This is the context that receives either the new session id or an error. Each callback
         * instance serves exactly one login request.
         */
        private final AsyncContext<char[]> asyncContext;

        public ActAsTokensCallback(final AsyncContext<char[]> asyncContext) {
            this.asyncContext = asyncContext;
        }

        @Override
        public void onResult(SamlToken token) {
            // Check the per-user session limit before creating a new session
            if (setErrorIfMaxSessionPerUserIsReached(asyncContext, token.getSubject())) {
                return;
            }

            // A RuntimeException from session creation is reported through onActAsTokenFailed
            // rather than thrown, so the async context always receives a result or an error.
            try {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Using saml token to create a session for user {0}",
                            token.getSubject().getName());
                }
                asyncContext.setResult(getSessionId(token));
            } catch (RuntimeException ex) {
                LOGGER.info(ex, "Error caught while creating and returning session object.");
                asyncContext.setError(onActAsTokenFailed(ex));
            }
        }

        @Override
        public void onError(RuntimeException error) {
            // A token-acquisition failure takes the same error mapping as a failure during session
            // creation.
            asyncContext.setError(onActAsTokenFailed(error));
        }

        private char[] getSessionId(SamlToken token) {
            final PrincipalId subject = token.getSubject();

            final Date expirationTime = token.getExpirationTime();
            // The session's absolute validity is the token's expiration time in epoch
            // milliseconds. The idle timeout comes from maxSessionIdleMilliseconds, and the token
            // XML is cached in the session as the act-as token.
            final MasterSession session =
                    sessionManager.create(subject, token.toXml(),
                            maxSessionIdleMilliseconds, expirationTime.getTime());

            LOGGER.info("Created session is valid until {0}", expirationTime);
            // The returned char array is the session's own id array and not a copy.
            return session.id();
        }

        /**
         * Logs the exception and creates the exception
         * to be set as the error for the supplied AsyncContext
         */
        private RuntimeException onActAsTokenFailed(Throwable error) {
            LOGGER.info("Cannot authenticate user login request {0}" +
                    " with error {1}.",
                asyncContext.getInvocationContext()
                   .getExecutionContext()
                   .retrieveSecurityContext(), error);

            // A rejected execution means no worker could take the request. It is reported as
            // ServiceUnavailable with the "too many ongoing session requests" message, which takes
            // no arguments. Every other error becomes the shared Unauthenticated instance.
            if (error instanceof RejectedExecutionException) {
                return new ServiceUnavailable.Builder(
                        Arrays.asList(localizableMessageFactory.getLocalizableMessage(
                                FAILED_TOO_MANY_ONGOING_SESSION_REQUESTS,
                                new String[0])))
                        .build();
            } else {
                return unauthenticatedEx;
            }
        }
    }

    /**
     * Fails Spring startup with a NullPointerException naming the first missing dependency. The
     * order of checks decides which name is reported when several are missing.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        Objects.requireNonNull(localizableMessageFactory,
                "localizableMessageFactory");
        Objects.requireNonNull(sessionManager,
                "sessionManager");
        Objects.requireNonNull(unauthenticatedEx,
                "unauthenticatedEx");
    }
}
