/*
 * Checked base exception for failures of VIM service calls, such as unsupported operations or a
 * task collector that cannot be created. It carries an optional message and cause.
 */
package com.vmware.vapi.endpoint.vim;

public class VimServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public VimServiceException() {
        super();
    }

    public VimServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VimServiceException(String message) {
        super(message);
    }

    public VimServiceException(Throwable cause) {
        super(cause);
    }
}
