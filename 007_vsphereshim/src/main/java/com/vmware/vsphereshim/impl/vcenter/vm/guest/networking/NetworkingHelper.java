/*
 * Static converters from vim network configuration structures to the vAPI guest networking types.
 * NetworkingGetActivity uses the two DNS converters. Each method reads fields of its argument
 * directly, so a null argument is not accepted.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.networking;

import com.vmware.vcenter.vm.guest.DhcpConfigInfo;
import com.vmware.vcenter.vm.guest.DnsAssignedValues;
import com.vmware.vcenter.vm.guest.DnsConfigInfo;

import java.util.ArrayList;
import java.util.Arrays;

/***
 *
 * Helper class for convert vim structures to vapi structures.
 *
 */
public abstract class NetworkingHelper {

   public static final DnsConfigInfo vimDnsConfigTovApiDnsConfig(
         com.vmware.vim.binding.vim.net.DnsConfigInfo vimDnsConfigInfo) {
      DnsConfigInfo dnsConfigInfo = new DnsConfigInfo();

      // A null vim array becomes an empty list, so the vAPI object always holds non-null address
      // and search-domain lists; Arrays.asList wraps the array as a fixed-size view.
      if (vimDnsConfigInfo.ipAddress != null) {
         dnsConfigInfo.setIpAddresses(Arrays.asList(vimDnsConfigInfo.ipAddress));
      } else {
         dnsConfigInfo.setIpAddresses(new ArrayList<>());
      }

      if (vimDnsConfigInfo.searchDomain != null) {
         dnsConfigInfo.setSearchDomains(Arrays.asList(vimDnsConfigInfo.searchDomain));
      } else {
         dnsConfigInfo.setSearchDomains(new ArrayList<>());
      }

      return dnsConfigInfo;
   }

   public static final DnsAssignedValues vimDnsConfigTovApiDnsConfigValues(
         com.vmware.vim.binding.vim.net.DnsConfigInfo vimDnsConfigInfo) {
      DnsAssignedValues dnsValues = new com.vmware.vcenter.vm.guest.DnsAssignedValues();

      // Host and domain names are copied unchanged, so a null in the vim structure stays null
      // here.
      dnsValues.setHostName(vimDnsConfigInfo.hostName);
      dnsValues.setDomainName(vimDnsConfigInfo.domainName);

      return dnsValues;
   }

   public static final DhcpConfigInfo vimDhcpConfigTovapiDhcpConfig(
         com.vmware.vim.binding.vim.net.DhcpConfigInfo vimDhcpConfigInfo) {
      // A missing ipv4 or ipv6 part counts as disabled; for example, ipv4 present with enable true
      // and ipv6 absent gives (true, false).
      boolean ipv4enabled = false;
      boolean ipv6enabled = false;

      if (vimDhcpConfigInfo.ipv4 != null) {
         ipv4enabled = vimDhcpConfigInfo.ipv4.enable;
      }
      if (vimDhcpConfigInfo.ipv6 != null) {
         ipv6enabled = vimDhcpConfigInfo.ipv6.enable;
      }

      DhcpConfigInfo dhcpInfo = new DhcpConfigInfo.Builder(ipv4enabled, ipv6enabled).build();
      return dhcpInfo;
   }
}
