/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.fault;

public class DuplicateName extends VimFault {
   private static final long serialVersionUID = 1L;

   public String name;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
