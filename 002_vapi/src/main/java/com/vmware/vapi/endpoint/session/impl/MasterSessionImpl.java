package com.vmware.vapi.endpoint.session.impl;

import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.session.MethodSession;
import com.vmware.vapi.endpoint.session.TokenCompressor;
import com.vmware.vim.sso.PrincipalId;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The state goes ACTIVE, then INACTIVE via setInactive, then DESTROYING via startDestroying. No
 * method moves it back. New requests are admitted only while ACTIVE.
 */
public class MasterSessionImpl implements MasterSession {
   // Session ID communicated to the users (cannot be used as a concurrency token!)
    private final char[] id;

    // An internal key used for concurrency control purposes only.
    private final String internalId;

    // fully qualified user name
    private final String userFQDN;

    // maximum idle duration for this session
    private final long maxIdleMilliseconds;

    // time when this session was created
    private final long createdTime;

    // last time when the session was accessed
    private final AtomicLong  lastAccessedTime;

    // Time when this session is valid until. This is time based token expiry
    private final long validUntilTimeMillis;

    // This is the master session, any individual method session is listed here
    private final ConcurrentHashMap<String, MethodSession> sessions =
                                        new ConcurrentHashMap<>();

    // Cached (compressed) act-as token for the session.
    private Object actAsToken = null;

    // current state of the session
    private State state;

    // How many requests are active (concurrently executing) right now?
    // The counter and the state are protected by synchronized.
    private long currentRequests = 0;

    // Cached (compressed) bearer token
    private Object bearerToken;

    // Accurate expiration time of the bearer token for the session
    private long bearerTokenExpiry;

    private final TokenCompressor serializer;

    MasterSessionImpl(final char[] id, final PrincipalId subject,
            final long maxIdleMilliseconds, final long validUntilTimeMillis,
            final TokenCompressor serializer) {
        this.id = id;
        this.internalId = UUID.randomUUID().toString();
        this.maxIdleMilliseconds = maxIdleMilliseconds;
        this.userFQDN = subject.getName() + '@' + subject.getDomain();
        this.serializer = serializer;

        long now = System.currentTimeMillis();
        this.createdTime = now;
        this.lastAccessedTime = new AtomicLong(now);
        this.validUntilTimeMillis = validUntilTimeMillis;
        this.state = MasterSession.State.ACTIVE;
    }

    @Override
    public char[] id() {
        return id;
    }

    @Override
    public String user() {
        return userFQDN;
    }

    @Override
    public long createdTime() {
        return createdTime;
    }

    @Override
    public long lastAccessedTime() {
        return lastAccessedTime.get();
    }

    @Override
    public long validUntilTime() {
        return validUntilTimeMillis;
    }

    @Override
    public long maxIdleMilliseconds() {
        return maxIdleMilliseconds;
    }

    @Override
    public String lookupActAsToken() {
        // If no act-as token was cached, null is returned.
        final Object token = this.actAsToken;
        return (token == null) ? null : serializer.expand(token);
    }

    @Override
    public MethodSession lookupMethodSession(String key) {
        return sessions.get(key);
    }

    @Override
    public void addMethodSession(final MethodSession session) {
        sessions.put(session.getKey(), session);
    }

    @Override
    public void removeMethodSession(final String sessionKey) {
        sessions.remove(sessionKey);
    }

    public Collection<MethodSession> getMethodSessionsCopy() {
        // Returns a snapshot, so callers can iterate while method sessions are added or removed.
        return new ArrayList<>(sessions.values());
    }

    synchronized MasterSession.State state() {
        return state;
    }

    /**
     * Idempotent. Repeated calls, or calls after DESTROYING, leave the state unchanged.
     */
    synchronized void setInactive() {
        if (this.state != MasterSession.State.ACTIVE) {
            return;
        }
        state = MasterSession.State.INACTIVE;
    }

    synchronized void startDestroying() {
        // Only legal once INACTIVE with no request in flight, so destruction never overlaps a
        // running request.
        if ((state != MasterSession.State.INACTIVE) || (currentRequests != 0)) {
            throw new IllegalStateException("call this after setInactive()" +
                                            " and when currentRequests() == 0");
        }
        state = MasterSession.State.DESTROYING;
    }

    /**
     * @return true if the request was successfully 'started' - false the session is no longer ACTIVE
     */
    synchronized boolean tryStartRequest() {
        if (state != MasterSession.State.ACTIVE) {
            return false;
        }

        // The state check and the increment share one lock, so no request can start after
        // startDestroying has seen zero.
        ++currentRequests;
        lastAccessedTime.set(System.currentTimeMillis());

        return true;
    }

    synchronized void completeRequest() {
        // Must pair with a tryStartRequest that returned true. An extra call drives the counter
        // below zero, and startDestroying then keeps throwing.
        --currentRequests;
    }

    synchronized long currentRequests() {
        return currentRequests;
    }

    @Override
    public String toString() {
        // Only the first 5 characters of the session id appear in log output.
        final String substring = (id == null) ?
                "(null)" : new String(id, 0, Math.min(5, id.length));
        return MessageFormat.format("{0} (internal id {1}, token {2}...)",
                userFQDN, internalId, substring);
    }

    @Override
    public void cacheActAsToken(String actAsToken) {
        this.actAsToken = this.serializer.compact(actAsToken);
    }

    @Override
    public String lookupBearerToken() {
        // Returns null when nothing is cached or the token is inside the 3-minute margin.
        if (isBearerTokenExpired()) {
            return null;
        }
        return this.serializer.expand(this.bearerToken);
    }

    @Override
    public void cacheBearerToken(String bearerToken, long expiry) {
        this.bearerToken = this.serializer.compact(bearerToken);
        this.bearerTokenExpiry = expiry;
    }

    // Bearer token expiry is checked against a buffer of 3 minutes.
    private boolean isBearerTokenExpired() {
        if (bearerToken == null) {
            return true;
        }

        // With a 180000 ms margin, a token expiring at time T counts as expired from T - 180000
        // onward. So a 10-minute token is served for its first 7 minutes only.
        final long BUFFER = 180000; //3 minutes
        final long now = System.currentTimeMillis();
        return bearerTokenExpiry < now + BUFFER;
    }
}
