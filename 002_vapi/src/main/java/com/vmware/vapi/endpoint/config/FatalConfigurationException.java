package com.vmware.vapi.endpoint.config;

/**
 * Unchecked: the configuration cannot be applied and the endpoint cannot go on.
 */
public class FatalConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FatalConfigurationException() {
        super();
    }

    public FatalConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public FatalConfigurationException(String message) {
        super(message);
    }

    public FatalConfigurationException(Throwable cause) {
        super(cause);
    }
}
