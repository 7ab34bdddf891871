/*
 * Checked subclass of VimServiceException that VimServiceAdapter.cancelTask throws when the server
 * rejects cancellation with an InvalidState fault.
 */
package com.vmware.vapi.endpoint.vim;

public class TaskNotCancellableException extends VimServiceException {
    private static final long serialVersionUID = 1L;

    public TaskNotCancellableException() {
        super();
    }

    public TaskNotCancellableException(String message, Throwable cause) {
        super(message, cause);
    }

    public TaskNotCancellableException(String message) {
        super(message);
    }

    public TaskNotCancellableException(Throwable cause) {
        super(cause);
    }
}
