/* Stand-in for the maker's vmomi library: only what this project calls. */
package com.vmware.vim.vmomi.cis;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** Global ids of managed objects: "<moId>:<server guid>". */
public final class CisIdConverter {
   private CisIdConverter() {
   }

   public static String toGlobalCisId(ManagedObjectReference ref, String serverGuid) {
      return ref.getValue() + ":" + serverGuid;
   }
}
