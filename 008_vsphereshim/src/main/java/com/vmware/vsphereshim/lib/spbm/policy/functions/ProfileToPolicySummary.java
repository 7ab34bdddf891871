package com.vmware.vsphereshim.lib.spbm.policy.functions;

import com.google.common.base.Function;
import com.vmware.vcenter.storage.PoliciesTypes;
import com.vmware.vim.binding.pbm.profile.Profile;

/**
 * Converts a PBM profile to the storage policy summary: its unique id, name and description.
 */
public class ProfileToPolicySummary implements Function<Profile, PoliciesTypes.Summary> {

   @Override
   public PoliciesTypes.Summary apply(Profile profile) {
      PoliciesTypes.Summary summary = new PoliciesTypes.Summary();
      summary.setPolicy(profile.getProfileId().getUniqueId());
      summary.setName(profile.getName());
      summary.setDescription(profile.getDescription());
      return summary;
   }
}
