/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.data;

public final class DoubleValue extends DataValue {
    private final double value;

    public DoubleValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.DOUBLE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DoubleValue && Double.compare(((DoubleValue) o).value, value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }
}
