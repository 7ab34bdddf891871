/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface CustomizationSpecManager extends ManagedObject {
   CustomizationSpecItem get(String name);
   void getInfo(Future<CustomizationSpecInfo[]> result);
}
