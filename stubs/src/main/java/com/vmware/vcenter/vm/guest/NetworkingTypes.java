/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest;

import com.vmware.vcenter.vm.guest.DnsAssignedValues;
import com.vmware.vcenter.vm.guest.DnsConfigInfo;

/**
 * Info is a bare field holder, unlike the generated structure, which implements StaticStructure.
 */
public interface NetworkingTypes {
    public static final class Info {
        private DnsAssignedValues dnsValues;
        private DnsConfigInfo dns;

        public Info() {
        }

        public DnsAssignedValues getDnsValues() {
            return dnsValues;
        }

        public void setDnsValues(DnsAssignedValues dnsValues) {
            this.dnsValues = dnsValues;
        }

        public DnsConfigInfo getDns() {
            return dns;
        }

        public void setDns(DnsConfigInfo dns) {
            this.dns = dns;
        }
    }
}
