/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/** Lists, reads and looks up storage policies (profiles). */
public interface ProfileManager extends ManagedObject {
   void queryProfile(ResourceType resourceType, String profileCategory, Future<ProfileId[]> result);

   void retrieveContent(ProfileId[] profileIds, Future<Profile[]> result);

   void queryAssociatedEntity(ProfileId profile, String entityType, Future<ServerObjectRef[]> result);

   void queryDefaultRequirementProfiles(PlacementHub[] datastores, Future<DefaultProfileInfo[]> result);
}
