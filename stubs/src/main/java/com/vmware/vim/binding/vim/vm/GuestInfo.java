/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.net.DhcpConfigInfo;
import com.vmware.vim.binding.vim.net.DnsConfigInfo;
import com.vmware.vim.binding.vim.net.IpConfigInfo;
import com.vmware.vim.binding.vim.net.IpRouteConfigInfo;
import com.vmware.vim.binding.vim.net.WinNetBIOSConfigInfo;
import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Holds only part of vSphere's GuestInfo: toolsStatus, toolsVersionStatus and screen have no field
 * here, so code built against this stub cannot read them.
 */
public class GuestInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String toolsVersion;
   public String toolsVersionStatus2;
   public String toolsRunningStatus;
   public String toolsInstallType;
   public String guestId;
   public String guestFamily;
   public String guestFullName;
   public String hostName;
   public String ipAddress;
   public String guestState;
   public Boolean guestStateChangeSupported;
   public NicInfo[] net;
   public StackInfo[] ipStack;
   public DiskInfo[] disk;

   public String getToolsVersion() {
      return toolsVersion;
   }

   public void setToolsVersion(String toolsVersion) {
      this.toolsVersion = toolsVersion;
   }

   public String getToolsVersionStatus2() {
      return toolsVersionStatus2;
   }

   public void setToolsVersionStatus2(String toolsVersionStatus2) {
      this.toolsVersionStatus2 = toolsVersionStatus2;
   }

   public String getToolsRunningStatus() {
      return toolsRunningStatus;
   }

   public void setToolsRunningStatus(String toolsRunningStatus) {
      this.toolsRunningStatus = toolsRunningStatus;
   }

   public String getToolsInstallType() {
      return toolsInstallType;
   }

   public void setToolsInstallType(String toolsInstallType) {
      this.toolsInstallType = toolsInstallType;
   }

   public String getGuestId() {
      return guestId;
   }

   public void setGuestId(String guestId) {
      this.guestId = guestId;
   }

   public String getGuestFamily() {
      return guestFamily;
   }

   public void setGuestFamily(String guestFamily) {
      this.guestFamily = guestFamily;
   }

   public String getGuestFullName() {
      return guestFullName;
   }

   public void setGuestFullName(String guestFullName) {
      this.guestFullName = guestFullName;
   }

   public String getHostName() {
      return hostName;
   }

   public void setHostName(String hostName) {
      this.hostName = hostName;
   }

   public String getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String ipAddress) {
      this.ipAddress = ipAddress;
   }

   public String getGuestState() {
      return guestState;
   }

   public void setGuestState(String guestState) {
      this.guestState = guestState;
   }

   public Boolean getGuestStateChangeSupported() {
      return guestStateChangeSupported;
   }

   public void setGuestStateChangeSupported(Boolean guestStateChangeSupported) {
      this.guestStateChangeSupported = guestStateChangeSupported;
   }

   public NicInfo[] getNet() {
      return net;
   }

   public void setNet(NicInfo[] net) {
      this.net = net;
   }

   public StackInfo[] getIpStack() {
      return ipStack;
   }

   public void setIpStack(StackInfo[] ipStack) {
      this.ipStack = ipStack;
   }

   public DiskInfo[] getDisk() {
      return disk;
   }

   public void setDisk(DiskInfo[] disk) {
      this.disk = disk;
   }

   public static class StackInfo implements DynamicData {
      private static final long serialVersionUID = 1L;

      public DnsConfigInfo dnsConfig;
      public IpRouteConfigInfo ipRouteConfig;
      public DhcpConfigInfo dhcpConfig;

      public DnsConfigInfo getDnsConfig() {
         return dnsConfig;
      }

      public void setDnsConfig(DnsConfigInfo dnsConfig) {
         this.dnsConfig = dnsConfig;
      }

      public IpRouteConfigInfo getIpRouteConfig() {
         return ipRouteConfig;
      }

      public void setIpRouteConfig(IpRouteConfigInfo ipRouteConfig) {
         this.ipRouteConfig = ipRouteConfig;
      }

      public DhcpConfigInfo getDhcpConfig() {
         return dhcpConfig;
      }

      public void setDhcpConfig(DhcpConfigInfo dhcpConfig) {
         this.dhcpConfig = dhcpConfig;
      }
   }

   public static class DiskInfo implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String diskPath;
      public Long capacity;
      public Long freeSpace;

      public String getDiskPath() {
         return diskPath;
      }

      public void setDiskPath(String diskPath) {
         this.diskPath = diskPath;
      }

      public Long getCapacity() {
         return capacity;
      }

      public void setCapacity(Long capacity) {
         this.capacity = capacity;
      }

      public Long getFreeSpace() {
         return freeSpace;
      }

      public void setFreeSpace(Long freeSpace) {
         this.freeSpace = freeSpace;
      }
   }

   /**
    * Unlike vSphere's GuestNicInfo, this stub declares no network, connected or ipAddress fields,
    * so only the properties listed below are carried.
    */
   public static class NicInfo implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String macAddress;
      public int deviceConfigId;
      public DnsConfigInfo dnsConfig;
      public IpConfigInfo ipConfig;
      public WinNetBIOSConfigInfo netBIOSConfig;

      public String getMacAddress() {
         return macAddress;
      }

      public void setMacAddress(String macAddress) {
         this.macAddress = macAddress;
      }

      public int getDeviceConfigId() {
         return deviceConfigId;
      }

      public void setDeviceConfigId(int deviceConfigId) {
         this.deviceConfigId = deviceConfigId;
      }

      public DnsConfigInfo getDnsConfig() {
         return dnsConfig;
      }

      public void setDnsConfig(DnsConfigInfo dnsConfig) {
         this.dnsConfig = dnsConfig;
      }

      public IpConfigInfo getIpConfig() {
         return ipConfig;
      }

      public void setIpConfig(IpConfigInfo ipConfig) {
         this.ipConfig = ipConfig;
      }

      public WinNetBIOSConfigInfo getNetBIOSConfig() {
         return netBIOSConfig;
      }

      public void setNetBIOSConfig(WinNetBIOSConfigInfo netBIOSConfig) {
         this.netBIOSConfig = netBIOSConfig;
      }
   }

   public enum GuestState {
      running, shuttingDown, resetting, standby, notRunning, unknown
   }

   public enum ToolsInstallType {
      guestToolsTypeUnknown, guestToolsTypeMSI, guestToolsTypeTar, guestToolsTypeOSP,
      guestToolsTypeOpenVMTools
   }

   public enum ToolsRunningStatus {
      guestToolsNotRunning, guestToolsRunning, guestToolsExecutingScripts
   }

   public enum ToolsVersionStatus {
      guestToolsNotInstalled, guestToolsNeedUpgrade, guestToolsCurrent, guestToolsUnmanaged,
      guestToolsTooOld, guestToolsSupportedOld, guestToolsSupportedNew, guestToolsTooNew,
      guestToolsBlacklisted
   }
}
