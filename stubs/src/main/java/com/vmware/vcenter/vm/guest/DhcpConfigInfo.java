/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest;

public class DhcpConfigInfo {
    private boolean ipv4Enabled;
    private boolean ipv6Enabled;

    public DhcpConfigInfo() {
    }

    public boolean getIpv4Enabled() {
        return ipv4Enabled;
    }

    public void setIpv4Enabled(boolean ipv4Enabled) {
        this.ipv4Enabled = ipv4Enabled;
    }

    public boolean getIpv6Enabled() {
        return ipv6Enabled;
    }

    public void setIpv6Enabled(boolean ipv6Enabled) {
        this.ipv6Enabled = ipv6Enabled;
    }

    public static final class Builder {
        private final DhcpConfigInfo result = new DhcpConfigInfo();

        public Builder(boolean ipv4Enabled, boolean ipv6Enabled) {
            result.setIpv4Enabled(ipv4Enabled);
            result.setIpv6Enabled(ipv6Enabled);
        }

        public DhcpConfigInfo build() {
            return result;
        }
    }
}
