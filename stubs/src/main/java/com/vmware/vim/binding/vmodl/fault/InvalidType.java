/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vmodl.fault;

public class InvalidType extends InvalidArgument {
   private static final long serialVersionUID = 1L;

   public String argument;

   public String getArgument() {
      return argument;
   }

   public void setArgument(String argument) {
      this.argument = argument;
   }
}
