/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DynamicData;

/** Identifier of a storage policy. */
public class ProfileId implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String uniqueId;

   public ProfileId() {
   }

   public ProfileId(String uniqueId) {
      this.uniqueId = uniqueId;
   }

   public String getUniqueId() {
      return uniqueId;
   }

   public void setUniqueId(String uniqueId) {
      this.uniqueId = uniqueId;
   }
}
