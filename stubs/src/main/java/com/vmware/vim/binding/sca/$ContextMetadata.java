/* Stand-in for the maker's service-configuration API bindings: only what this project calls. */
package com.vmware.vim.binding.sca;

import com.vmware.vim.vmomi.core.types.impl.VmodlContextMetadata;

/** The version of the service-configuration bindings; their types are found by class name. */
public class $ContextMetadata extends VmodlContextMetadata {

   public $ContextMetadata() {
      version = 1;
      versions = new String[] { "com.vmware.vim.binding.sca.version.version1" };
   }
}
