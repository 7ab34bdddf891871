/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.dp;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ResultSet implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String[] properties;
   public ResourceItem[] items;

   public String[] getProperties() {
      return properties;
   }

   public void setProperties(String[] properties) {
      this.properties = properties;
   }

   public ResourceItem[] getItems() {
      return items;
   }

   public void setItems(ResourceItem[] items) {
      this.items = items;
   }
}
