/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/** Root object of the policy API; its content names the other managers. */
public interface ServiceInstance extends ManagedObject {
   void getContent(Future<ServiceInstanceContent> result);
}
