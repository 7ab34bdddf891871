/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;

public class TaskFilterSpec implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String[] activationId;

   public String[] getActivationId() {
      return activationId;
   }

   public void setActivationId(String[] activationId) {
      this.activationId = activationId;
   }
}
