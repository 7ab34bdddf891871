/*
 * Unchecked exception for a failed token service call, whose four constructors pass the message
 * and cause straight to RuntimeException.
 */
package com.vmware.vapi.endpoint.sso;

/**
 * Unchecked: a call to the token service failed.
 */
public class StsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StsException() {
        super();
    }

    public StsException(String message, Throwable cause) {
        super(message, cause);
    }

    public StsException(String message) {
        super(message);
    }

    public StsException(Throwable cause) {
        super(cause);
    }
}
