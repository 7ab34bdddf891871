/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

public class ScsiAddressSpec {
    private Long bus;
    private Long unit;

    public ScsiAddressSpec() {
    }

    public Long getBus() {
        return bus;
    }

    public void setBus(Long bus) {
        this.bus = bus;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }
}
