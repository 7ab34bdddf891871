/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.net;

import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * The public IP config info also carries an autoConfigurationEnabled flag, which this stub leaves
 * out.
 */
public class IpConfigInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public IpAddress[] ipAddress;
   public DhcpConfigInfo dhcp;

   public IpAddress[] getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(IpAddress[] ipAddress) {
      this.ipAddress = ipAddress;
   }

   public DhcpConfigInfo getDhcp() {
      return dhcp;
   }

   public void setDhcp(DhcpConfigInfo dhcp) {
      this.dhcp = dhcp;
   }

   /**
    * The public address entry also has a lifetime property, absent here.
    */
   public static class IpAddress implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String ipAddress;
      public int prefixLength;
      public String origin;
      public String state;

      public String getIpAddress() {
         return ipAddress;
      }

      public void setIpAddress(String ipAddress) {
         this.ipAddress = ipAddress;
      }

      public int getPrefixLength() {
         return prefixLength;
      }

      public void setPrefixLength(int prefixLength) {
         this.prefixLength = prefixLength;
      }

      public String getOrigin() {
         return origin;
      }

      public void setOrigin(String origin) {
         this.origin = origin;
      }

      public String getState() {
         return state;
      }

      public void setState(String state) {
         this.state = state;
      }
   }

   public enum IpAddressOrigin {
      other, manual, dhcp, linklayer, random
   }

   public enum IpAddressStatus {
      preferred, deprecated, invalid, inaccessible, unknown, tentative, duplicate
   }
}
