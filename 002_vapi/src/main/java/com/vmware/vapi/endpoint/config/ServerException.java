package com.vmware.vapi.endpoint.config;

/**
 * A configuration step failed because of an error on a remote server; callers may try another server.
 */
public class ServerException extends ConfigurationException {
    private static final long serialVersionUID = 1L;

    public ServerException() {
        super();
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerException(String message) {
        super(message);
    }

    public ServerException(Throwable cause) {
        super(cause);
    }
}
