/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class DefinedProfileSpec extends ProfileSpec {
   private static final long serialVersionUID = 1L;

   public String profileId;
   public ProfileRawData profileData;
   public KeyAnyValue[] profileParams;

   public DefinedProfileSpec() {
   }

   public DefinedProfileSpec(String profileId, ProfileRawData profileData, KeyAnyValue[] profileParams) {
      this.profileId = profileId;
      this.profileData = profileData;
      this.profileParams = profileParams;
   }

   public String getProfileId() {
      return profileId;
   }

   public void setProfileId(String profileId) {
      this.profileId = profileId;
   }

   public ProfileRawData getProfileData() {
      return profileData;
   }

   public void setProfileData(ProfileRawData profileData) {
      this.profileData = profileData;
   }

   public KeyAnyValue[] getProfileParams() {
      return profileParams;
   }

   public void setProfileParams(KeyAnyValue[] profileParams) {
      this.profileParams = profileParams;
   }
}
