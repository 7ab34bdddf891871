/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.data;

public final class IntegerValue extends DataValue {
    private final long value;

    public IntegerValue(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.INTEGER;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntegerValue && ((IntegerValue) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
