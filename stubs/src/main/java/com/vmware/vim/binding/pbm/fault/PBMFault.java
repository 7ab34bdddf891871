/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/** Base of the policy API's own faults. */
public class PBMFault extends MethodFault {
   private static final long serialVersionUID = 1L;
}
