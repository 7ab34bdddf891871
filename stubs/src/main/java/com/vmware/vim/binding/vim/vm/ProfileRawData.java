/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ProfileRawData implements DynamicData {
   private static final long serialVersionUID = 1L;
}
