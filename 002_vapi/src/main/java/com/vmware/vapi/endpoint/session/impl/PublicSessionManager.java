/*
 * Serves the session service. `create` checks the session limit, reads the caller's credentials
 * from the security context and asks a request facade for act-as tokens. It coalesces concurrent
 * logins with equal credentials so that one token request is in flight per key, and every caller
 * waiting on that key gets the same outcome. `delete` destroys and `get` describes the session
 * named by the session id in the caller's security context. `tokenRequestsMap` holds one
 * dispatcher callback per in-flight key, and each dispatcher removes its own entry when the facade
 * reports back. `afterPropertiesSet` requires `setActAsTokensRequestFacade` to have been called
 * before any login.
 */
package com.vmware.vapi.endpoint.session.impl;

import com.vmware.cis.SessionProvider;
import com.vmware.cis.SessionTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.endpoint.common.Callback;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.session.impl.tokens.ActAsTokensRequestFacade;
import com.vmware.vapi.endpoint.sso.context.SamlTokenExtractor;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The Session service lets you establish and terminate sessions.
 *
 * After logging in, clients can present the session ID to authenticate on
 * subsequent service calls instead of submitting credentials again.
 *
 * Sessions can be terminated with an explicit delete operation, or they can
 * expire.
 */
public class PublicSessionManager extends BaseSessionImpl implements SessionProvider {

    /**
     * The runtime {@link Logger}.
     */
    private static final Logger LOGGER = Logger.get(PublicSessionManager.class);

    /**
     * Gates the username and password path in `create`; as a primitive it stays false until the
     * setter is called.
     */
    protected boolean enabledUserPassAuthentication;

    /**
     * Defaults to a fresh extractor and can be replaced through `setTokenExtractor`.
     */
    private SamlTokenExtractor tokenExtractor = new SamlTokenExtractor();
    private ActAsTokensRequestFacade requestFacade;
    /**
     * Keyed by `UserKey` equality, so a second login with equal credentials joins the first one's
     * dispatcher; an entry lives only while its token request is outstanding.
     */
    private final ConcurrentMap<UserKey, ActAsTokensDispatcherCallback> tokenRequestsMap = new ConcurrentHashMap<>();

    public void setEnabledUserPassAuthentication(Boolean enabledUserPassAuthentication) {
        LOGGER.debug("Login with username and password is enabled: {0}", enabledUserPassAuthentication);
        this.enabledUserPassAuthentication = enabledUserPassAuthentication;
    }

    protected void setTokenExtractor(SamlTokenExtractor tokenExtractor) {
        this.tokenExtractor = tokenExtractor;
    }

    /**
     * Creates a session for subsequent method calls. A user may provide the
     * username and password in the security context, or provide a SAML token
     * as the single sign-on credential. The login with username and password
     * is accepted only when {@link #enabledUserPassAuthentication} is set.
     */
    @Override
    public void create(final AsyncContext<char[]> asyncContext) {
        // When the inherited limit check reports true, the request ends here before any
        // credentials are read.
        if (setErrorIfMaxSessionCountIsReached(asyncContext)) {
            return;
        }

        final InvocationContext invocationContext = asyncContext.getInvocationContext();
        final ExecutionContext cntx = invocationContext.getExecutionContext();
        final ExecutionContext.SecurityContext secCtx = cntx.retrieveSecurityContext();

        if (secCtx == null) {
            // A login call MUST have credentials attached to the request
            LOGGER.info("Login attempt without credentials. Returning error.");
            returnUnauthenticatedException(asyncContext);
            return;
        }

        // The scheme id alone selects the login path below.
        final Object scheme = secCtx.getProperty("authn_scheme_id");

        // This callback is used only when another request for an equal key is already in flight;
        // otherwise `acquireActAsToken` builds a dispatcher around the same async context.
        final Callback<SamlToken> callback = new ActAsTokensCallback(asyncContext);
        // With the flag off, even a user_pass scheme falls through to the final branch and is
        // rejected as unauthenticated.
        if (enabledUserPassAuthentication && "com.vmware.vapi.std.security.user_pass".equals(scheme)) {
            final String username = secCtx.getProperty("userName").toString();
            final Object passwordAsObject = secCtx.getProperty("password");
            // Converting to `String` makes `UserPassCredential` equality compare contents: two
            // separate `char[]` holding "pw" are unequal arrays but yield equal strings, so the
            // two logins coalesce.
            final String password = passwordAsObject instanceof char[] ? new String((char[]) passwordAsObject) : passwordAsObject.toString();
            acquireActAsToken(asyncContext, cntx, callback, new UserPassCredential(username, password));

        } else if ("com.vmware.vapi.std.security.saml_hok_token".equals(scheme)
                || "com.vmware.vapi.std.security.saml_bearer_token".equals(scheme)) {
            // assume that Bearer and hok Tokens will be parsed by the same extractor

            final SamlToken userToken = tokenExtractor.getSamlToken(secCtx);
            // A null token means the extractor found nothing it could parse, so the login fails as
            // unauthenticated.
            if (null == userToken) {
                LOGGER.error("Could not load token for login() attempt and VAPI runtime parser has not reported error");
                returnUnauthenticatedException(asyncContext);
                return;
            }

            acquireActAsToken(asyncContext, cntx, callback, new TokenCredential(userToken));
        } else {
            // return an error
            LOGGER.info("Login attempt with unsupported scheme {0}. Returning error.", scheme);
            returnUnauthenticatedException(asyncContext);
            return;
        }
    }

    /**
     * `putIfAbsent` makes the check and the insert one atomic step. For example, two concurrent
     * logins for alice with the same password: the first inserts its dispatcher and calls the
     * facade, and the second finds that dispatcher and waits on it.
     */
    protected void acquireActAsToken(final AsyncContext<char[]> asyncContext, final ExecutionContext cntx,
            final Callback<SamlToken> callback, UserKey userkey) {
        ActAsTokensDispatcherCallback newActAsTokensDispatcherCallback = new ActAsTokensDispatcherCallback(userkey, asyncContext);
        ActAsTokensDispatcherCallback oldActAsTokensDispatcherCallback;
        if ((oldActAsTokensDispatcherCallback = tokenRequestsMap.putIfAbsent(userkey, newActAsTokensDispatcherCallback)) == null) {
            LOGGER.trace("No current ongoing token request for user {0}. Requesting one.", userkey);
            userkey.acquireActAsToken(newActAsTokensDispatcherCallback, cntx);
        } else {
            LOGGER.debug("Adding session request to the waiting list as there is already an ongoing one for user {0}", userkey);
            // If the existing dispatcher has already finished, `addCallback` completes this
            // callback at once instead of queuing it.
            oldActAsTokensDispatcherCallback.addCallback(callback);
        }
    }

    /**
     * Closes a session created by the <i>create</i> operation.
     */
    @Override
    public void delete(final AsyncContext<Void> asyncContext) {
        LOGGER.trace("Session delete invoked");

        try {
            // Throws the shared unauthenticated error when there is no security context, no
            // session context or no matching session; the catch below turns that into the async
            // error.
            final MasterSession session = getMasterSession(asyncContext);

            LOGGER.info("Deleting session {0}", session);
            // The session is destroyed by its id rather than through the object that was looked
            // up.
            sessionManager.destroy(session.id());
            LOGGER.trace("Session delete completed.");
            asyncContext.setResult(null);
        } catch (final com.vmware.vapi.std.errors.Error e) {
            asyncContext.setError(e);
        }
    }

    /**
     * Returns information about the current session.
     */
    @Override
    public void get(final AsyncContext<SessionTypes.Info> asyncContext) {

        LOGGER.trace("Session get called.");
        try {
            final MasterSession session = getMasterSession(asyncContext);
            asyncContext.setResult(masterSessionToVapiData(session));
        } catch (final RuntimeException e) {
            asyncContext.setError(e);
        }

    }

    /**
     * Resolves the caller's session id to a `MasterSession` and throws `unauthenticatedEx` at any
     * step that yields nothing.
     */
    public MasterSession getMasterSession(final AsyncContext<?> asyncContext) {
        MasterSession session = null;
        final InvocationContext invocationContext = asyncContext.getInvocationContext();
        final ExecutionContext cntx = invocationContext.getExecutionContext();

        final ExecutionContext.SecurityContext securityContext = cntx.retrieveSecurityContext();

        if (securityContext == null) {
            LOGGER.trace("Session get call without security context failed.");
            throw unauthenticatedEx;
        }

        final SessionSecurityContext sessionCntx = parseSecurityContext(securityContext);
        if (sessionCntx == null) {
            LOGGER.trace("Session get call without session failed.");
            throw unauthenticatedEx;
        }

        final char[] sessionId = sessionCntx.getSessionId();

        // `startRequest` returns null when the id matches no usable session.
        session = sessionManager.startRequest(sessionId);

        if (session == null) {
            LOGGER.debug("Cannot get session for the supplied id");
            throw unauthenticatedEx;
        } else {
            // The request is completed straight away, so this lookup does not keep the session
            // marked as in use after returning.
            sessionManager.completeRequest(session);
        }

        return session;
    }

    /**
     * Copies only the created time, last accessed time and user into the result.
     */
    protected SessionTypes.Info masterSessionToVapiData(final MasterSession session) {
        final SessionTypes.Info result = new SessionTypes.Info();

        result.setCreatedTime(toCalendar(session.createdTime()));
        result.setLastAccessedTime(toCalendar(session.lastAccessedTime()));
        result.setUser(session.user());

        return result;
    }

    /**
     * Parses the session security context out of the given security context.
     */
    SessionSecurityContext parseSecurityContext(final ExecutionContext.SecurityContext securityContext) {
        return SecurityContextFactory.parseSessionSecurityContext(securityContext);
    }

    private void returnUnauthenticatedException(final AsyncContext<?> asyncContext) {
        asyncContext.setError(unauthenticatedEx);
    }

    /**
     * A helper method for converting millis to {@link Calendar} UTC time
     *
     * @param time
     *            a long value representing unix time (since Jan 1,
     *            1970)
     *
     * @return millis as {@link Calendar} with UTC TimeZone and PURE_GREGORIAN
     *         calendar
     */
    protected Calendar toCalendar(final long time) {
        // Every result uses UTC regardless of the server's default zone.
        final TimeZone UTC_ZONE = TimeZone.getTimeZone("GMT+00:00");
        // A change date of `Long.MIN_VALUE` makes the calendar apply Gregorian rules to all dates,
        // with no switch to Julian rules for early times.
        final Date PURE_GREGORIAN_CHANGE = new Date(Long.MIN_VALUE);

        final GregorianCalendar result = new GregorianCalendar();
        result.setTimeZone(UTC_ZONE);
        result.setGregorianChange(PURE_GREGORIAN_CHANGE);
        // The time is set after the zone and calendar rules so that its fields are computed under
        // them.
        result.setTimeInMillis(time);

        return result;
    }

    /**
     * Wraps the first caller's async context, which the parent class completes, and also relays
     * the same outcome to callers that joined later.
     */
    protected class ActAsTokensDispatcherCallback extends ActAsTokensCallback {

        private final UserKey userKey;
        /**
         * Added to only under `lock` while neither flag is set, so once a flag is set the list no
         * longer changes and can be iterated without the lock.
         */
        private final List<Callback> waitingCallbacks = new ArrayList<Callback>(0);
        private boolean notifiedOnResult = false;
        private boolean notifiedOnError = false;
        private RuntimeException error;
        private SamlToken token;
        private Object lock = new Object();

        public ActAsTokensDispatcherCallback(UserKey userKey, AsyncContext<char[]> asyncContext) {
            super(asyncContext);
            this.userKey = userKey;
        }

        /**
         * The flag and token are set under `lock` before iterating, so any callback added
         * afterwards is completed directly by `addCallback` and none is missed.
         */
        private void notifyCallbacksOnResult(SamlToken token) {
            synchronized (lock) {
                notifiedOnResult = true;
                this.token = token;
            }
            LOGGER.debug("Reusing saml token for user {0} while notifying {1} waiting callbacks on result", userKey, waitingCallbacks.size());
            for (Callback callback : waitingCallbacks) {
                try {
                    // Each failure is logged and swallowed, so one failing callback does not stop
                    // the rest from being notified.
                    callback.onResult(token);
                } catch(Exception e) {
                    LOGGER.error(e, "Exception while notifying callback on result for user {0}", userKey);
                }
            }
        }

        private void notifyCallbacksOnError(RuntimeException error) {
            synchronized (lock) {
                notifiedOnError = true;
                this.error = error;
            }
            LOGGER.debug(error, "Notifying {0} waiting callbacks on error for user {1}", waitingCallbacks.size(), userKey);
            for (Callback callback : waitingCallbacks) {
                try {
                    callback.onError(error);
                } catch(Exception e) {
                    LOGGER.error(e, "Exception while notifying callback on error {0} for user {1}", error, userKey);
                }
            }
        }


        @Override
        public void onResult(SamlToken token) {
            // The entry is removed first, so a login arriving from now on starts a fresh token
            // request rather than joining this finished one.
            tokenRequestsMap.remove(userKey);
            try {
                // The `finally` block notifies waiting callbacks even if the parent's handling
                // throws.
                super.onResult(token);
            } finally {
                notifyCallbacksOnResult(token);
            }
        }

        @Override
        public void onError(RuntimeException error) {
            tokenRequestsMap.remove(userKey);
            try {
                super.onError(error);
            } finally {
                notifyCallbacksOnError(error);
            }
        }

        /**
         * Queues the callback while the outcome is unknown; otherwise it delivers the stored token
         * or error immediately on the caller's thread.
         */
        public void addCallback(Callback<SamlToken> callback) {
            synchronized (lock) {
                if(!notifiedOnResult && !notifiedOnError) {
                    waitingCallbacks.add(callback);
                    return;
                }
            }
            // The flags, token and error were written under `lock` before any flag became true,
            // and a flag is never cleared, so reading them here is consistent.
            if (notifiedOnResult) {
                callback.onResult(token);
            } else {
                callback.onError(error);
            }
        }
    }

    /**
     * Keys a login by its SAML token, so two logins coalesce only when their tokens compare equal.
     */
    private class TokenCredential implements UserKey {
        private final SamlToken token;

        public TokenCredential(SamlToken token) {
            this.token = token;
        }

        @Override
        public void acquireActAsToken(ActAsTokensDispatcherCallback actAsTokensDispatcherCallback, ExecutionContext cntx) {
            requestFacade.acquireActAsTokens(token, actAsTokensDispatcherCallback, cntx);
        }

        @Override
        public String toString() {
            // Yields the subject's name, or null when the token, its subject or the name is null.
            return Optional.ofNullable(token)
                    .map(SamlToken::getSubject)
                    .map(PrincipalId::getName)
                    .orElse(null);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TokenCredential that = (TokenCredential) o;
            return  Objects.equals(token, that.token);
        }

        @Override
        public int hashCode() {
            return Objects.hash(token);
        }
    }

    /**
     * Keys a login by username and password together, so the same username with a different
     * password starts its own token request.
     */
    private class UserPassCredential implements UserKey {
        private final String username;

        private final String password;

        public UserPassCredential(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public void acquireActAsToken(ActAsTokensDispatcherCallback actAsTokensDispatcherCallback, ExecutionContext cntx) {
            requestFacade.acquireActAsTokens(username, password, actAsTokensDispatcherCallback, cntx);
        }

        @Override
        public String toString() {
          // Only the username is shown, which keeps the password out of the log lines that print
          // the key.
          return username;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UserPassCredential that = (UserPassCredential) o;
            return  Objects.equals(username, that.username) &&
                    Objects.equals(password, that.password);
        }

        @Override
        public int hashCode() {
            return Objects.hash(username, password);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        Objects.requireNonNull(requestFacade, "requestFacade");
    }

    /**
     * Implementations serve as `tokenRequestsMap` keys, so their `equals` and `hashCode` decide
     * which logins share one token request.
     */
    protected static interface UserKey {
        void acquireActAsToken(ActAsTokensDispatcherCallback actAsTokensDispatcherCallback, ExecutionContext cntx);
    }

    public void setActAsTokensRequestFacade(ActAsTokensRequestFacade requestFacade) {
        this.requestFacade = requestFacade;
    }
}
