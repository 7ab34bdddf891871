/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.data;

/** A secret string; never printed. */
public final class SecretValue extends DataValue {
    private final char[] value;

    public SecretValue(char[] value) {
        this.value = value;
    }

    public SecretValue(String value) {
        this(value == null ? null : value.toCharArray());
    }

    public char[] getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.SECRET;
    }

    @Override
    public String toString() {
        return "<secret>";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SecretValue && java.util.Arrays.equals(((SecretValue) o).value, value);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }
}
