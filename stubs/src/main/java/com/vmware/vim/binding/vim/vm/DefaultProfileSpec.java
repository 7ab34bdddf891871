/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

public class DefaultProfileSpec extends ProfileSpec {
   private static final long serialVersionUID = 1L;
}
