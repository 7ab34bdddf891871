/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Only the connection and power states are kept here; the public host runtime info also carries
 * further properties, such as the maintenance-mode flag and the boot time.
 */
public class RuntimeInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public HostSystem.ConnectionState connectionState;
   public HostSystem.PowerState powerState;

   public HostSystem.ConnectionState getConnectionState() {
      return connectionState;
   }

   public void setConnectionState(HostSystem.ConnectionState connectionState) {
      this.connectionState = connectionState;
   }

   public HostSystem.PowerState getPowerState() {
      return powerState;
   }

   public void setPowerState(HostSystem.PowerState powerState) {
      this.powerState = powerState;
   }
}
