/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest;

import java.util.List;

/**
 * A bare field holder, unlike the generated structure, which implements StaticStructure.
 */
public class DnsConfigInfo {
    private List<String> ipAddresses;
    private List<String> searchDomains;

    public DnsConfigInfo() {
    }

    public List<String> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(List<String> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public List<String> getSearchDomains() {
        return searchDomains;
    }

    public void setSearchDomains(List<String> searchDomains) {
        this.searchDomains = searchDomains;
    }
}
