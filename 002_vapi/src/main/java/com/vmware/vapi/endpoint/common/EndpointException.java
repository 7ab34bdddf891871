/*
 * Unchecked base type for endpoint failures, so methods need not declare it. The four constructors
 * pass message and cause straight to RuntimeException.
 */
package com.vmware.vapi.endpoint.common;

/**
 * Unchecked base exception for endpoint failures.
 */
public class EndpointException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EndpointException() {
        super();
    }

    public EndpointException(String message, Throwable cause) {
        super(message, cause);
    }

    public EndpointException(String message) {
        super(message);
    }

    public EndpointException(Throwable cause) {
        super(cause);
    }
}
