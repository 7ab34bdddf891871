/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Only version, upgrade policy and last-install info are held here, while the vSphere API object
 * also has syncTimeWithHost and the power-operation script flags.
 */
public class ToolsConfigInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public Integer toolsVersion;
   public String toolsUpgradePolicy;
   public ToolsLastInstallInfo lastInstallInfo;

   public Integer getToolsVersion() {
      return toolsVersion;
   }

   public void setToolsVersion(Integer toolsVersion) {
      this.toolsVersion = toolsVersion;
   }

   public String getToolsUpgradePolicy() {
      return toolsUpgradePolicy;
   }

   public void setToolsUpgradePolicy(String toolsUpgradePolicy) {
      this.toolsUpgradePolicy = toolsUpgradePolicy;
   }

   public ToolsLastInstallInfo getLastInstallInfo() {
      return lastInstallInfo;
   }

   public void setLastInstallInfo(ToolsLastInstallInfo lastInstallInfo) {
      this.lastInstallInfo = lastInstallInfo;
   }

   public static class ToolsLastInstallInfo implements DynamicData {
      private static final long serialVersionUID = 1L;

      public int counter;
      public MethodFault fault;

      public int getCounter() {
         return counter;
      }

      public void setCounter(int counter) {
         this.counter = counter;
      }

      public MethodFault getFault() {
         return fault;
      }

      public void setFault(MethodFault fault) {
         this.fault = fault;
      }
   }

   public enum UpgradePolicy {
      manual, upgradeAtPowerCycle
   }
}
