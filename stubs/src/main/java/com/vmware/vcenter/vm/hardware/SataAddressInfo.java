/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

public class SataAddressInfo {
    private long bus;
    private long unit;

    public SataAddressInfo() {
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
}
