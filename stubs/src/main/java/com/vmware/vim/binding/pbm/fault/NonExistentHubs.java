/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm.fault;

/** Thrown when a queried placement hub does not exist. */
public class NonExistentHubs extends PBMFault {
   private static final long serialVersionUID = 1L;
}
