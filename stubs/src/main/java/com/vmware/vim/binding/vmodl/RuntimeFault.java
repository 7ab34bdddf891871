/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends MethodFault {
   private static final long serialVersionUID = 1L;
}
