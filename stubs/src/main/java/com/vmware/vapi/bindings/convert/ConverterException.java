/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings.convert;

import com.vmware.vapi.client.exception.BindingsException;

/** A conversion between a binding object and a data value failed. */
public class ConverterException extends BindingsException {
    private static final long serialVersionUID = 1L;

    public ConverterException(String message) {
        super(message);
    }

    public ConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
