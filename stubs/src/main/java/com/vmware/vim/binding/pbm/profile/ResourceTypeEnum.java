/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm.profile;

/** Resource types of policies. */
public enum ResourceTypeEnum {
   STORAGE
}
