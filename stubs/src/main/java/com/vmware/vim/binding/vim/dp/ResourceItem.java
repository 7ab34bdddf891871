/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.dp;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ResourceItem implements DynamicData {
   private static final long serialVersionUID = 1L;

   public OptionalPropertyValue[] propertyValues;

   public OptionalPropertyValue[] getPropertyValues() {
      return propertyValues;
   }

   public void setPropertyValues(OptionalPropertyValue[] propertyValues) {
      this.propertyValues = propertyValues;
   }
}
