/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface PropertyFilter extends ManagedObject {
   void destroy();
}
