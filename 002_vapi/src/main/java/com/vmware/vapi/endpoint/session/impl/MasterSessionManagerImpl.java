/*
 * Keeps every master session in a concurrent map keyed by the String form of its char[] id. create
 * generates the id, builds the session with the shared token compressor and caches the act-as
 * token. startRequest and completeRequest bracket each request through the session's synchronized
 * counter, while destroy only marks a session INACTIVE. The find overloads resolve an AsyncContext
 * or a security context down to a session id and then to the map entry. start schedules
 * sessionMonitor.monitorSessions to run repeatedly on the injected executor.
 */
package com.vmware.vapi.endpoint.session.impl;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.session.MasterSessionManager;
import com.vmware.vapi.endpoint.session.SessionIdGenerator;
import com.vmware.vapi.endpoint.session.TokenCompressor;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vim.sso.PrincipalId;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.InitializingBean;

/**
 * Implementation of master session manager
 *
 */
public class MasterSessionManagerImpl implements MasterSessionManager, InitializingBean {

    //how often the session monitor currently polls for sessions to timeout
    private static final long POLL_INTERVAL_MILLISECONDS = 1000;

    private final static Logger LOGGER =
        Logger.get(MasterSessionManagerImpl.class);

    /**
     * This default can be replaced through setIdGenerator. Ids must be unique, because create
     * stores sessions by id.
     */
    private SessionIdGenerator idGenerator = new MasterSessionManagerImpl.DefaultSessionIdGenerator();
    private MasterSessionMonitor sessionMonitor;
    private ScheduledExecutorService executor;
    /**
     * Each session receives this compressor when it is created and keeps it. Changing the
     * compressor later affects only sessions created afterwards.
     */
    private TokenCompressor serializer = new GZipTokenCompressor();

    // the "master" sessions.
    private final ConcurrentHashMap<String, MasterSessionImpl> sessions = new ConcurrentHashMap<>();


    // Default session id generator: random bytes from SecureRandom, hex encoded
    private static class DefaultSessionIdGenerator implements SessionIdGenerator {

        /**
         * 16 random bytes encode to a 32-character lowercase hex id.
         */
        private static final int SESSION_ID_LENGTH = 16;
        private SecureRandom random = new SecureRandom();

        @Override
        public char[] getSessionId() {
            byte[] result = new byte[SESSION_ID_LENGTH];
            random.nextBytes(result);
            return Hex.encodeHexString(result).toCharArray();
        }
    }

    public MasterSessionManagerImpl() {
    }

    @Override
    public MasterSession startRequest(char[] sessionId) {
        MasterSessionImpl result = findInternal(sessionId);
        // A null result means the id is unknown or the session is no longer ACTIVE. A non-null
        // result has its request counter raised, so the caller must pass it to completeRequest
        // exactly once.
        if (result == null || !result.tryStartRequest()) {
            return null;
        }

        LOGGER.debug("Started request for session {0}.", result);
        return result;
    }

    /**
     * The cast means only sessions created or registered by this manager may be passed here; any
     * other MasterSession implementation throws ClassCastException.
     */
    @Override
    public void completeRequest(final MasterSession session) {
        ((MasterSessionImpl)session).completeRequest();

        LOGGER.debug("Completed request for session {0}.", session);
    }

    @Override
    public MasterSession create(final PrincipalId subject, final String actAsToken,
            final long maxIdleMillis, final long validUntilTimeMillis) {
        final char[] id = idGenerator.getSessionId();
        MasterSessionImpl result = new MasterSessionImpl(id, subject, maxIdleMillis,
                validUntilTimeMillis, serializer);
        result.cacheActAsToken(actAsToken);
        // If the generator repeats an id, put replaces the earlier session in the map.
        sessions.put(new String(id), result);

        LOGGER.info("Created session {0} ", result);
        return result;
    }

    /**
     * The session is flagged INACTIVE but not removed from the map here. Later startRequest calls
     * fail for it, but it still counts toward getSessionCount and getUserSessionCount.
     */
    @Override
    public void destroy(final char[] id) {
        MasterSessionImpl session = findInternal(id);
        if (session != null) {
            LOGGER.info("Logggin out session. Setting session {0} to INACTIVE.", session);
            session.setInactive();
        }
    }

    @Override
    public MasterSession find(final char[] sessionId) {
        return findInternal(sessionId);
    }

    @Override
    public MasterSession find(
            AsyncContext<Void> asyncContext) {
        Validate.notNull(asyncContext);
        InvocationContext invocationContext = asyncContext
                .getInvocationContext();
        ExecutionContext cntx = invocationContext.getExecutionContext();
        ExecutionContext.SecurityContext securityContext = cntx
                .retrieveSecurityContext();

        return find(securityContext);
    }

    /**
     * A null context, a context with no session part, or an unknown id all lead to null, and each
     * case is logged at its own level.
     */
    @Override
    public MasterSession find(ExecutionContext.SecurityContext securityContext) {
        if (securityContext == null) {
            LOGGER.trace("SecurityContext is null");
            return null;
        }

        SessionSecurityContext sessionCntx =
                SecurityContextFactory.parseSessionSecurityContext(securityContext);
        if (sessionCntx == null) {
            LOGGER.trace("Session security context can not be extracted from security context.");
            return null;
        }

        char[] sessionId = sessionCntx.getSessionId();
        MasterSession session = find(sessionId);
        if (session == null) {
            LOGGER.debug("Cannot get session for the supplied session id");
            return null;
        }
        return session;
    }

    /**
     * Returns the live map and not a copy, so changes made by callers affect lookups and counts
     * directly.
     */
    public ConcurrentHashMap<String, MasterSessionImpl> getSessions() {
        return sessions;
    }

    public void setIdGenerator(SessionIdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    public void setSessionMonitor(MasterSessionMonitor sessionMonitor) {
        this.sessionMonitor = sessionMonitor;
    }

    public void setExecutor(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    public void setTokenCompressor(TokenCompressor compressor) {
        this.serializer = compressor;
    }

    public void start() {
        Runnable task =
            new Runnable() {
            @Override
                public void run() {
                    try {
                        sessionMonitor.monitorSessions();
                    } catch (Throwable e) {
                        LOGGER.error(e, "Unexpected exception while trying to monitor sessions.");
                    }
                }
            };

        // The first run starts immediately, and each later run begins 1000 ms after the previous
        // one ends. Throwable is caught in the task because a run that threw would stop all later
        // scheduled runs.
        executor.scheduleWithFixedDelay(task, 0, POLL_INTERVAL_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    private MasterSessionImpl findInternal(char[] sessionId) {
        // A null id returns null instead of being converted to a String.
        return (sessionId == null) ? null : sessions.get(new String(sessionId));
    }

    // Internal helper used to register a master session directly
    /* package */ void addSession(MasterSessionImpl session) {
        getSessions().put(new String(session.id()), session);
    }

    @Override
    public int getSessionCount() {
        return sessions.size();
    }

    /**
     * The check scans every session linearly. INACTIVE sessions still in the map are included in
     * the count.
     */
    @Override
    public int getUserSessionCount(PrincipalId subject) {
        final String userFQDN = subject.getName() + '@' + subject.getDomain();
        int count = 0;
        for (MasterSessionImpl session : sessions.values()) {
            if (userFQDN.equals(session.user())) {
                ++count;
            }
        }

        return count;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Every field declared on the runtime class must be non-null, including the static logger
        // and the boxed poll interval. idGenerator and serializer have defaults, but
        // sessionMonitor and executor must be injected. Otherwise a NullPointerException naming
        // the field aborts startup.
        for (Field f : this.getClass().getDeclaredFields()) {
            //requireNotNull method fails for fields with null values.
            //Create the error message by passing field name
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
