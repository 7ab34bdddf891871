package com.vmware.vapi.endpoint.session;

/**
 * A MasterSession is created or looked up for a request. A MasterSession is
 * uniquely identified by sessionId and holds the method sessions added to it.
 * <p>
 * NOTE: Implementation of this interface must be thread-safe
 */
public interface MasterSession {

    /**
     * Represents the current state of the MasterSession
     */
    public enum State {
        /**
         * Declared in lifecycle order ACTIVE, INACTIVE, DESTROYING. ordinal() and compareTo follow
         * that order, so reordering the constants changes any comparison based on them.
         */
        ACTIVE, // session is active
        /**
         * MasterSessionManager.find(char[]) returns a session only if it is not inactive for the
         * local node.
         */
        INACTIVE, // session is marked inactive
        DESTROYING // destroy has been called on this
                     // session
    }

    /**
     * Returns sessionId that identifies current MasterSession
     *
     * @return the session id
     */
    public char[] id();

    /**
     * Returns remoted user name as configured against the session
     *
     * @return String
     */
    public String user();

    /**
     * @return the time in milliseconds when the session was created
     */
    public long createdTime();

    /**
     * @return the last accessed time of the session in milliseconds
     */
    public long lastAccessedTime();

    /**
     * @return the time in milliseconds when the session is valid until
     */
    public long validUntilTime();

    /**
     * @return the max idle milliseconds for which the session is valid
     */
    public long maxIdleMilliseconds();

    /**
     * Caches the act-as user token in this session
     *
     * @param actAsToken
     *            The act-as user token
     */
    public void cacheActAsToken(String actAsToken);

    /**
     * Looks up and returns the latest act-as user token cached in the session.
     *
     * @return act-as user token cached in the session
     */
    public String lookupActAsToken();

    /**
     * Adds the method session passed into this master session and associates the
     * call method session id with which it can be looked up by calling
     * {@link MasterSession#lookupMethodSession(String)}
     *
     * @param methodSession
     *            instance of MethodSession
     */
    public void addMethodSession(MethodSession methodSession);

    /**
     * Removes the method session associates with the callMethodSessionId passed
     * from this MasterSession
     *
     * @param callMethodSessionId
     */
    public void removeMethodSession(String callMethodSessionId);

    /**
     * Looks up the method session for the callMethodSessionId
     * that was used to add the methodSession using
     * {@link MasterSession#addMethodSession(MethodSession)}
     *
     * @param callMethodSessionId
     * @return MethodSession with id represented by callMethodSessionId
     *         parameter.
     */
    public MethodSession lookupMethodSession(String callMethodSessionId);

    /**
     * Looks up the token set on the current session
     *
     * @return the actual token from the current session
     */
    String lookupBearerToken();

    /**
     * Set the bearer token on the current session
     *
     * @param token
     *            The token to set against this session.
     * @param lifeSpan
     *            The life span of the token.
     */
    void cacheBearerToken(String token, long lifeSpan);
}
