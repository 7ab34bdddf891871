/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DuplicateName extends VimFault {
   private static final long serialVersionUID = 1L;

   public String name;
   public ManagedObjectReference object;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public ManagedObjectReference getObject() {
      return object;
   }

   public void setObject(ManagedObjectReference object) {
      this.object = object;
   }
}
