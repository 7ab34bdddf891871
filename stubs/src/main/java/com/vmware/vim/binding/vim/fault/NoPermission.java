/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.fault.SecurityError;

public class NoPermission extends SecurityError {
   private static final long serialVersionUID = 1L;
}
