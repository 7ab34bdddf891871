/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Only three runtime properties; the vSphere API object also has connectionState, host and
 * bootTime.
 */
public class RuntimeInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public VirtualMachine.PowerState powerState;
   public Boolean cleanPowerOff;
   public Boolean toolsInstallerMounted;

   public VirtualMachine.PowerState getPowerState() {
      return powerState;
   }

   public void setPowerState(VirtualMachine.PowerState powerState) {
      this.powerState = powerState;
   }

   public Boolean getCleanPowerOff() {
      return cleanPowerOff;
   }

   public void setCleanPowerOff(Boolean cleanPowerOff) {
      this.cleanPowerOff = cleanPowerOff;
   }

   public Boolean getToolsInstallerMounted() {
      return toolsInstallerMounted;
   }

   public void setToolsInstallerMounted(Boolean toolsInstallerMounted) {
      this.toolsInstallerMounted = toolsInstallerMounted;
   }
}
