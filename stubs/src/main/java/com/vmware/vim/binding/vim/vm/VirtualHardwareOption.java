/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vmodl.DynamicData;

public class VirtualHardwareOption implements DynamicData {
   private static final long serialVersionUID = 1L;

   public VirtualDeviceOption[] virtualDeviceOption;

   public VirtualDeviceOption[] getVirtualDeviceOption() {
      return virtualDeviceOption;
   }

   public void setVirtualDeviceOption(VirtualDeviceOption[] virtualDeviceOption) {
      this.virtualDeviceOption = virtualDeviceOption;
   }
}
