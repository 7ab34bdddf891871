/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

public class ManagedObjectNotFound extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference obj;

   public ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(ManagedObjectReference obj) {
      this.obj = obj;
   }
}
