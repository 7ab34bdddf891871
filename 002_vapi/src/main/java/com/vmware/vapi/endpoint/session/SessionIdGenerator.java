package com.vmware.vapi.endpoint.session;

/**
 * Interface for masterSessionId generation, implementations must return a
 * different char[] on every invocation of the getSessionId()
 */
public interface SessionIdGenerator {

    /**
     * Returns a new sessionId.
     * 
     * @return the new sessionId
     */
    public char[] getSessionId();
}
