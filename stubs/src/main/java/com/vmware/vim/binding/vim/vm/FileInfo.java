/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;

public class FileInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String vmPathName;

   public String getVmPathName() {
      return vmPathName;
   }

   public void setVmPathName(String vmPathName) {
      this.vmPathName = vmPathName;
   }
}
