/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest;

public class DhcpConfigInfo {
    private Boolean ipv4Enabled;
    private Boolean ipv6Enabled;

    public DhcpConfigInfo() {
    }

    public Boolean getIpv4Enabled() {
        return ipv4Enabled;
    }

    public void setIpv4Enabled(Boolean ipv4Enabled) {
        this.ipv4Enabled = ipv4Enabled;
    }

    public Boolean getIpv6Enabled() {
        return ipv6Enabled;
    }

    public void setIpv6Enabled(Boolean ipv6Enabled) {
        this.ipv6Enabled = ipv6Enabled;
    }

    public static final class Builder {
        private final DhcpConfigInfo result = new DhcpConfigInfo();

        public Builder(Boolean ipv4Enabled, Boolean ipv6Enabled) {
            result.setIpv4Enabled(ipv4Enabled);
            result.setIpv6Enabled(ipv6Enabled);
        }

        /**
         * Returns one shared object every call; the SDK Builder creates a new one.
         */
        public DhcpConfigInfo build() {
            return result;
        }
    }
}
