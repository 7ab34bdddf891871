/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/** Finds the placement hubs that satisfy a policy. */
public interface PlacementSolver extends ManagedObject {
   void queryMatchingHub(PlacementHub[] hubsToSearch, ProfileId profile, Future<PlacementHub[]> result);
}
