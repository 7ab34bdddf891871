/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.data;

/** A value that may be unset. */
public final class OptionalValue extends DataValue {
    private final DataValue value;

    /** An unset value. */
    public OptionalValue() {
        this((DataValue) null);
    }

    public OptionalValue(DataValue value) {
        this.value = value;
    }

    public OptionalValue(String value) {
        this(value == null ? null : new StringValue(value));
    }

    public boolean isSet() {
        return value != null;
    }

    public DataValue getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.OPTIONAL;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OptionalValue && java.util.Objects.equals(((OptionalValue) o).value, value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }
}
