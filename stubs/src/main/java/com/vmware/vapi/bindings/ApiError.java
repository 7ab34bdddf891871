/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings;

import com.vmware.vapi.data.ErrorValue;

/** An error an operation reports; its data value names the error type. */
public abstract class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    protected ApiError() {
    }

    protected ApiError(String message, Throwable cause) {
        super(message, cause);
    }

    public abstract ErrorValue _getDataValue();
}
