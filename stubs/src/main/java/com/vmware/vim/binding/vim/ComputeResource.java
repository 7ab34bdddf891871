/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ComputeResource extends ManagedEntity {
   ManagedObjectReference getResourcePool();
   ManagedObjectReference[] getHost();
   void getResourcePool(Future<ManagedObjectReference> result);
   void getHost(Future<ManagedObjectReference[]> result);
   void getEnvironmentBrowser(Future<ManagedObjectReference> result);

   /**
    * Empty in this stub, while the vSphere API's compute resource config spec carries settings
    * such as vmSwapPlacement.
    */
   public static class ConfigSpec implements DynamicData {
      private static final long serialVersionUID = 1L;
   }
}
