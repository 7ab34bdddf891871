/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.fault;

public class InvalidVmConfig extends VmConfigFault {
   private static final long serialVersionUID = 1L;

   public String property;

   public String getProperty() {
      return property;
   }

   public void setProperty(String property) {
      this.property = property;
   }
}
