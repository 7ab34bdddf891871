/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ComputePolicyStatus implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String complianceStatus;

   public String getComplianceStatus() {
      return complianceStatus;
   }

   public void setComplianceStatus(String complianceStatus) {
      this.complianceStatus = complianceStatus;
   }
}
