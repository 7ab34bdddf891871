/* Stand-in for the maker's service-configuration API bindings: only what this project calls. */
package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Keeps the configuration definitions of the services.
 */
public interface ServiceConfigurationManager extends ManagedObject {

   /**
    * Replaces the configuration definitions of the named service.
    */
   void setDefinitions(String serviceName, ConfigurationDefinition[] definitions);
}
