/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * The public boot options also carry an efiSecureBootEnabled flag, which this stub does not have.
 */
public class BootOptions implements DynamicData {
   private static final long serialVersionUID = 1L;

   public Long bootDelay;
   public Boolean enterBIOSSetup;
   public Boolean bootRetryEnabled;
   public Long bootRetryDelay;
   public BootableDevice[] bootOrder;
   public String networkBootProtocol;

   public Long getBootDelay() {
      return bootDelay;
   }

   public void setBootDelay(Long bootDelay) {
      this.bootDelay = bootDelay;
   }

   public Boolean getEnterBIOSSetup() {
      return enterBIOSSetup;
   }

   public void setEnterBIOSSetup(Boolean enterBIOSSetup) {
      this.enterBIOSSetup = enterBIOSSetup;
   }

   public Boolean getBootRetryEnabled() {
      return bootRetryEnabled;
   }

   public void setBootRetryEnabled(Boolean bootRetryEnabled) {
      this.bootRetryEnabled = bootRetryEnabled;
   }

   public Long getBootRetryDelay() {
      return bootRetryDelay;
   }

   public void setBootRetryDelay(Long bootRetryDelay) {
      this.bootRetryDelay = bootRetryDelay;
   }

   public BootableDevice[] getBootOrder() {
      return bootOrder;
   }

   public void setBootOrder(BootableDevice[] bootOrder) {
      this.bootOrder = bootOrder;
   }

   public String getNetworkBootProtocol() {
      return networkBootProtocol;
   }

   public void setNetworkBootProtocol(String networkBootProtocol) {
      this.networkBootProtocol = networkBootProtocol;
   }

   public static class BootableDevice implements DynamicData {
      private static final long serialVersionUID = 1L;
   }

   public static class BootableCdromDevice extends BootableDevice {
      private static final long serialVersionUID = 1L;
   }

   public static class BootableDiskDevice extends BootableDevice {
      private static final long serialVersionUID = 1L;

      public int deviceKey;

      public int getDeviceKey() {
         return deviceKey;
      }

      public void setDeviceKey(int deviceKey) {
         this.deviceKey = deviceKey;
      }
   }

   public static class BootableEthernetDevice extends BootableDevice {
      private static final long serialVersionUID = 1L;

      public int deviceKey;

      public int getDeviceKey() {
         return deviceKey;
      }

      public void setDeviceKey(int deviceKey) {
         this.deviceKey = deviceKey;
      }
   }

   public static class BootableFloppyDevice extends BootableDevice {
      private static final long serialVersionUID = 1L;
   }

   public enum NetworkBootProtocolType {
      ipv4, ipv6
   }
}
