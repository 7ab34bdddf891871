/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DynamicData;

public class IntOption implements DynamicData {
   private static final long serialVersionUID = 1L;

   public int max;

   public int getMax() {
      return max;
   }

   public void setMax(int max) {
      this.max = max;
   }
}
