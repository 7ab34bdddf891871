package com.vmware.vapi.endpoint.session.impl;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.session.MethodSession;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sweeps the shared session map, moving sessions from ACTIVE to INACTIVE to DESTROYING and
 * removing them once no method sessions remain. A session can pass through several of these steps
 * in one pass.
 */
public class MasterSessionMonitor {
    private static final Logger LOGGER = Logger.get(MasterSessionMonitor.class);

    private final ConcurrentHashMap<String, MasterSessionImpl> sessions;

    public MasterSessionMonitor(ConcurrentHashMap<String, MasterSessionImpl> sessions) {
        this.sessions = sessions;
    }

    public void monitorSessions() {
        // this class is thread safe weakly consistent iterator it means that we DO NOT have to lock
        // the collection while iterating it
        final Iterator<MasterSessionImpl> it = sessions.values().iterator();

        while (it.hasNext()) {
            final MasterSessionImpl session = it.next();

            // Only ACTIVE sessions are checked. The idle check comes first, so an idle session is
            // marked inactive without its validity being checked or logged.
            if (isActive(session)) {
                if (isIdleTooLong(session)) {
                    session.setInactive();
                } else if (!isStillValid(session)) {
                    session.setInactive();
                }
            }

            // A session with requests still in flight stays INACTIVE and is checked again on a
            // later pass.
            if (isInactive(session) && session.currentRequests() == 0) {
                // we have now an inactive session that has no more requests in progress
                // lets start destroying it ... but the session destruction will be only when
                // all method sessions are closed not immediately
                startDestroying(session);
            } else {
                LOGGER.trace("Session {0} is still in usage.", session);
            }

            // This runs in the same pass as startDestroying. Since closing removes every method
            // session, a freshly destroyed session is usually dropped right away.
            if (session.state() == MasterSession.State.DESTROYING) {
                final Collection<MethodSession> methodSessions = session.getMethodSessionsCopy();

                if (methodSessions.size() == 0) {
                    // no method sessions left, the session can be dropped
                    LOGGER.info("Session {0} completely destroyed.", session);
                    // Removes the entry from the underlying map itself.
                    it.remove();
                } else {
                    // we don't have to do anything just bail out and wait for the
                    // rest of the method sessions to be removed
                    LOGGER.trace("Session {0} still has {1} method sessions in it", session,
                            Integer.valueOf(methodSessions.size()));
                }
            }
        }
    }

    private boolean isIdleTooLong(final MasterSessionImpl session) {
        final long timeIdle = currentTime() - session.lastAccessedTime();
        // Equal to the limit still counts as not idle. For example, last access at 1000, now 6000
        // and a 5000 ms limit gives 5000, so the session is kept.
        if (timeIdle <= session.maxIdleMilliseconds()) {
            return false;
        } else {
            LOGGER.info("Session {0} has been idle for {1} milliseconds.", session,
                    Long.valueOf(timeIdle));
            return true;
        }
    }

    private boolean isStillValid(final MasterSessionImpl session) {
        // The session is valid up to and including validUntilTime.
        if (currentTime() <= session.validUntilTime()) {
            return true;
        } else {
            LOGGER.info("Session {0} became invalid at {1}.", session, new Date(
                    session.validUntilTime()));
            return false;
        }
    }

    private boolean isActive(final MasterSessionImpl session) {
        return session.state() == MasterSession.State.ACTIVE;
    }

    private boolean isInactive(MasterSessionImpl session) {
        return session.state() == MasterSession.State.INACTIVE;
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    private void startDestroying(MasterSessionImpl session) {
        LOGGER.info("Session {0} no more used. Start destroying it...", session);
        session.startDestroying();
        closeApiMethodSessions(session);
    }

    private void closeApiMethodSessions(final MasterSessionImpl masterSession) {
        for (final MethodSession methodSession : masterSession.getMethodSessionsCopy()) {
            try {
                LOGGER.debug("Closing method session {0}, part of master session {1}...", methodSession, masterSession);
                methodSession.close();
            } catch (RuntimeException e) {
                LOGGER.info("Failed to close method session {0}, part of master session {1}: {2}",
                        methodSession, masterSession, e);
            } finally {
                // we have to remove this anyway
                masterSession.removeMethodSession(methodSession.getKey());
            }
        }
    }

}
