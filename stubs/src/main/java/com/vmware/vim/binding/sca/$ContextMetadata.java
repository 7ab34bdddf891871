/* Stand-in for the maker's service-configuration API bindings: only what this project calls. */
package com.vmware.vim.binding.sca;

import com.vmware.vim.vmomi.core.types.impl.VmodlContextMetadata;

/** The type tables of the service-configuration bindings: their one version. */
public class $ContextMetadata extends VmodlContextMetadata {
   public $ContextMetadata() {
      versions = new String[] { "com.vmware.vim.binding.sca.version.version1" };
   }
}
