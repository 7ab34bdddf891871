/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.fault;

public class TaskInProgress extends VimFault {
   private static final long serialVersionUID = 1L;
}
