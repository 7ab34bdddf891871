/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.client.exception;

/** A binding object and a data value do not fit together. */
public class BindingsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BindingsException(String message) {
        super(message);
    }

    public BindingsException(String message, Throwable cause) {
        super(message, cause);
    }
}
