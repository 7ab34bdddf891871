/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.net;

import com.vmware.vim.binding.vmodl.DynamicData;

public class IpRouteConfigInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public IpRoute[] ipRoute;

   public IpRoute[] getIpRoute() {
      return ipRoute;
   }

   public void setIpRoute(IpRoute[] ipRoute) {
      this.ipRoute = ipRoute;
   }

   public static class IpRoute implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String network;
      public int prefixLength;
      public Gateway gateway;

      public String getNetwork() {
         return network;
      }

      public void setNetwork(String network) {
         this.network = network;
      }

      public int getPrefixLength() {
         return prefixLength;
      }

      public void setPrefixLength(int prefixLength) {
         this.prefixLength = prefixLength;
      }

      public Gateway getGateway() {
         return gateway;
      }

      public void setGateway(Gateway gateway) {
         this.gateway = gateway;
      }
   }

   public static class Gateway implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String ipAddress;
      public String device;

      public String getIpAddress() {
         return ipAddress;
      }

      public void setIpAddress(String ipAddress) {
         this.ipAddress = ipAddress;
      }

      public String getDevice() {
         return device;
      }

      public void setDevice(String device) {
         this.device = device;
      }
   }
}
