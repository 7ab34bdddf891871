/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm.customization;

import com.vmware.vim.binding.vmodl.DynamicData;

public class Specification implements DynamicData {
   private static final long serialVersionUID = 1L;
}
