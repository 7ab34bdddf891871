/* Stand-in for the maker's service-configuration API bindings: only what this project calls. */
package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;

import java.io.Serializable;

/**
 * A configuration resource of a service (e.g. a properties file) and the type of its content.
 */
public class ConfigurationDefinition implements Serializable {

   private static final long serialVersionUID = 1L;

   public String resourceName;
   public TypeDescriptor type;

   public ConfigurationDefinition(String resourceName, TypeDescriptor type) {
      this.resourceName = resourceName;
      this.type = type;
   }
}
