/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core.types;

/** One version of a binding package, named by its version class. */
public class VmodlVersion {
   private final Class<?> versionClass;

   VmodlVersion(Class<?> versionClass) {
      this.versionClass = versionClass;
   }

   public Class<?> getVersionClass() {
      return versionClass;
   }

   public VmomiService getService() {
      return new VmomiService(versionClass);
   }
}
