/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;

public class Description implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String label;
   public String summary;

   public String getLabel() {
      return label;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public String getSummary() {
      return summary;
   }

   public void setSummary(String summary) {
      this.summary = summary;
   }
}
