/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.net;

import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * The public DNS config info also has a dhcp flag telling whether the settings come from DHCP;
 * this stub lacks it.
 */
public class DnsConfigInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String hostName;
   public String domainName;
   public String[] ipAddress;
   public String[] searchDomain;

   public String getHostName() {
      return hostName;
   }

   public void setHostName(String hostName) {
      this.hostName = hostName;
   }

   public String getDomainName() {
      return domainName;
   }

   public void setDomainName(String domainName) {
      this.domainName = domainName;
   }

   public String[] getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String[] ipAddress) {
      this.ipAddress = ipAddress;
   }

   public String[] getSearchDomain() {
      return searchDomain;
   }

   public void setSearchDomain(String[] searchDomain) {
      this.searchDomain = searchDomain;
   }
}
