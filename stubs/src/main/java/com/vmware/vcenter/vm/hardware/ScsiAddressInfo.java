/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

/**
 * No value equals here; the generated class compares instances by field value.
 */
public class ScsiAddressInfo {
    private long bus;
    private long unit;

    public ScsiAddressInfo() {
    }

    public long getBus() {
        return bus;
    }

    public void setBus(long bus) {
        this.bus = bus;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

    public static final class Builder {
        private final ScsiAddressInfo result = new ScsiAddressInfo();

        public Builder(long bus, long unit) {
            result.setBus(bus);
            result.setUnit(unit);
        }

        public ScsiAddressInfo build() {
            return result;
        }
    }
}
