/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.TypeName;

public class ResourceInUse extends VimFault {
   private static final long serialVersionUID = 1L;

   public TypeName type;
   public String name;

   public TypeName getType() {
      return type;
   }

   public void setType(TypeName type) {
      this.type = type;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
