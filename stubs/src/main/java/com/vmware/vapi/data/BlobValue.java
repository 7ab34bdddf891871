/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.data;

/** Binary data. */
public final class BlobValue extends DataValue {
    private final byte[] value;

    public BlobValue(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.BLOB;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlobValue && java.util.Arrays.equals(((BlobValue) o).value, value);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }
}
