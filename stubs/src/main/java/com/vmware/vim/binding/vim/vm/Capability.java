/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;

public class Capability implements DynamicData {
   private static final long serialVersionUID = 1L;

   public boolean toolsAutoUpdateSupported;

   public boolean isToolsAutoUpdateSupported() {
      return toolsAutoUpdateSupported;
   }

   public void setToolsAutoUpdateSupported(boolean toolsAutoUpdateSupported) {
      this.toolsAutoUpdateSupported = toolsAutoUpdateSupported;
   }
}
