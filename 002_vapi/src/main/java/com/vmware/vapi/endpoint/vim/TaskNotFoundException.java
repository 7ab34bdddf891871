/*
 * A subtype of VimServiceException for a missing task, so handlers of that type also catch it; its
 * four constructors pass the message and cause to the superclass.
 */
package com.vmware.vapi.endpoint.vim;

/**
 * Thrown when no task matches the given activation id.
 */
public class TaskNotFoundException extends VimServiceException {
    private static final long serialVersionUID = 1L;

    public TaskNotFoundException() {
        super();
    }

    public TaskNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public TaskNotFoundException(String message) {
        super(message);
    }

    public TaskNotFoundException(Throwable cause) {
        super(cause);
    }
}
