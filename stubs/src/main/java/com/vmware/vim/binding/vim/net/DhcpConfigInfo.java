/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.net;

import com.vmware.vim.binding.vmodl.DynamicData;

public class DhcpConfigInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public DhcpOptions ipv6;
   public DhcpOptions ipv4;

   public DhcpOptions getIpv6() {
      return ipv6;
   }

   public void setIpv6(DhcpOptions ipv6) {
      this.ipv6 = ipv6;
   }

   public DhcpOptions getIpv4() {
      return ipv4;
   }

   public void setIpv4(DhcpOptions ipv4) {
      this.ipv4 = ipv4;
   }

   /**
    * The public DHCP options type also has a config array of key-value settings besides the enable
    * flag; this stub keeps only the flag.
    */
   public static class DhcpOptions implements DynamicData {
      private static final long serialVersionUID = 1L;

      public boolean enable;

      public boolean isEnable() {
         return enable;
      }

      public void setEnable(boolean enable) {
         this.enable = enable;
      }
   }
}
