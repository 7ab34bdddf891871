/* Stand-in for the maker's service-configuration API bindings: only what this project calls. */
package com.vmware.vim.binding.sca;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

/**
 * The managed objects the service-configuration service offers.
 */
public class ServiceInstanceContent implements Serializable {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference configManager;

   public ManagedObjectReference getConfigManager() {
      return configManager;
   }
}
