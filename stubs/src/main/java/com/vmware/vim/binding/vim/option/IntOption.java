/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DynamicData;

public class IntOption implements DynamicData {
   private static final long serialVersionUID = 1L;

   public int min;
   public int max;
   public int defaultValue;

   public int getMin() {
      return min;
   }

   public void setMin(int min) {
      this.min = min;
   }

   public int getMax() {
      return max;
   }

   public void setMax(int max) {
      this.max = max;
   }

   public int getDefaultValue() {
      return defaultValue;
   }

   public void setDefaultValue(int defaultValue) {
      this.defaultValue = defaultValue;
   }
}
