/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.version;

public class versions {
   public static final Class<?> VIM_VERSION_LTS = version11.class;
   public static final Class<?> VIM_VERSION_NEWEST = version11.class;

   private versions() {
   }
}
