/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi;

/** A failure inside the runtime. */
public class CoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CoreException(String message) {
        super(message);
    }

    public CoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
