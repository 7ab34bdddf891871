/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface TaskManager extends ManagedObject {
   ManagedObjectReference createCollector(TaskFilterSpec filter);
}
