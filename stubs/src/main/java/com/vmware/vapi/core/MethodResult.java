/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;

/** The output of an operation, or its error. */
public class MethodResult {
    private final DataValue output;
    private final ErrorValue error;

    public MethodResult(DataValue output, ErrorValue error) {
        this.output = output;
        this.error = error;
    }

    public static MethodResult newResult(DataValue output) {
        return new MethodResult(output, null);
    }

    public static MethodResult newErrorResult(ErrorValue error) {
        return new MethodResult(null, error);
    }

    public boolean success() {
        return error == null;
    }

    public DataValue getOutput() {
        return output;
    }

    public ErrorValue getError() {
        return error;
    }
}
