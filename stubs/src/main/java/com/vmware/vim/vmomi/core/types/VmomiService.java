/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core.types;

/** The service a version belongs to. */
public class VmomiService {
   private final Class<?> versionClass;

   VmomiService(Class<?> versionClass) {
      this.versionClass = versionClass;
   }
}
