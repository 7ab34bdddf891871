package com.vmware.vapi.endpoint.session;

/**
 * A MethodSession is created or looked up for a request and it identifies a
 * {@link MasterSession}
 * <p>
 * NOTE: Implementation of this interface must be thread-safe
 */
public interface MethodSession {

    /**
     * Close the MethodSession - release resources.
     */
    void close();

    /**
     * Returns the unique key representing the method session.
     *
     * @return the unique key representing the method session
     */
    String getKey();

    /**
     * Returns the masterSessionId that this methodSession represents.
     *
     * @return the master session id
     */
    char[] getId();
}
