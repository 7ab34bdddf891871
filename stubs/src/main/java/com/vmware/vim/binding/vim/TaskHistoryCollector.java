/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface TaskHistoryCollector extends ManagedObject {
   TaskInfo[] getLatestPage();

   void destroyCollector();
}
