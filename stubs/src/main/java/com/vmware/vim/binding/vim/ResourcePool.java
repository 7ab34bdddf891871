/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ResourcePool extends ManagedEntity {
   ManagedObjectReference[] getResourcePool();
   void getOwner(Future<ManagedObjectReference> result);
}
