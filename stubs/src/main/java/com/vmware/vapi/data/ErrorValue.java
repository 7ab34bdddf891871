/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.data;

/** A structure that reports an error; its name is the error type, e.g. com.vmware.vapi.std.errors.not_found. */
public class ErrorValue extends StructValue {

    public ErrorValue(String name) {
        super(name);
    }

    @Override
    protected StructValue newInstance(String name) {
        return new ErrorValue(name);
    }

    @Override
    public ErrorValue copy() {
        return (ErrorValue) super.copy();
    }

    @Override
    public DataType getType() {
        return DataType.ERROR;
    }
}
