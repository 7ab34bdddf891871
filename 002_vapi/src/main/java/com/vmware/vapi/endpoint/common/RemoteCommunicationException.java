/*
 * Marks a failed exchange with a remote party. Because it is an EndpointException, it stays
 * unchecked, and handlers for that base type also catch it.
 */
package com.vmware.vapi.endpoint.common;

/**
 * Thrown when communication with a remote party fails.
 */
public class RemoteCommunicationException extends EndpointException {
    private static final long serialVersionUID = 1L;

    public RemoteCommunicationException() {
        super();
    }

    public RemoteCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteCommunicationException(String message) {
        super(message);
    }

    public RemoteCommunicationException(Throwable cause) {
        super(cause);
    }
}
