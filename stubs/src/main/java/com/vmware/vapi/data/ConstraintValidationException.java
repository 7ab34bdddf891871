/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.data;

import com.vmware.vapi.CoreException;

/** A data value breaks a constraint of its type. */
public class ConstraintValidationException extends CoreException {
    private static final long serialVersionUID = 1L;

    public ConstraintValidationException(String message) {
        super(message);
    }
}
