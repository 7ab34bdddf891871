/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.MethodFault;

public class ScheduledHardwareUpgradeInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String upgradePolicy;
   public String versionKey;
   public String scheduledHardwareUpgradeStatus;
   public MethodFault fault;

   public String getUpgradePolicy() {
      return upgradePolicy;
   }

   public void setUpgradePolicy(String upgradePolicy) {
      this.upgradePolicy = upgradePolicy;
   }

   public String getVersionKey() {
      return versionKey;
   }

   public void setVersionKey(String versionKey) {
      this.versionKey = versionKey;
   }

   public String getScheduledHardwareUpgradeStatus() {
      return scheduledHardwareUpgradeStatus;
   }

   public void setScheduledHardwareUpgradeStatus(String scheduledHardwareUpgradeStatus) {
      this.scheduledHardwareUpgradeStatus = scheduledHardwareUpgradeStatus;
   }

   public MethodFault getFault() {
      return fault;
   }

   public void setFault(MethodFault fault) {
      this.fault = fault;
   }

   public enum HardwareUpgradePolicy {
      never, onSoftPowerOff, always
   }
}
