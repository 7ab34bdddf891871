/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DynamicData;

/** The default policy of a placement hub; no profile when the hub has none. */
public class DefaultProfileInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public Profile defaultProfile;

   public Profile getDefaultProfile() {
      return defaultProfile;
   }

   public void setDefaultProfile(Profile defaultProfile) {
      this.defaultProfile = defaultProfile;
   }
}
