/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class RequestCanceled extends RuntimeFault {
   private static final long serialVersionUID = 1L;
}
