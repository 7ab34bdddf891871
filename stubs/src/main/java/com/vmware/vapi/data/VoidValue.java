/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.data;

/** The value of an operation that returns nothing. */
public final class VoidValue extends DataValue {
    public static final VoidValue INSTANCE = new VoidValue();

    public static VoidValue getInstance() {
        return INSTANCE;
    }

    @Override
    public DataType getType() {
        return DataType.VOID;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VoidValue;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
