/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.data;

/** A string; {@link #toString()} gives the text itself. */
public final class StringValue extends DataValue {
    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.STRING;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringValue && java.util.Objects.equals(((StringValue) o).value, value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }
}
