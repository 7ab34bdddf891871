/* Stand-in for the maker's service-configuration API bindings: only what this project calls. */
package com.vmware.vim.binding.sca;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The root object of the service-configuration service.
 */
public interface ServiceInstance extends ManagedObject {

   ServiceInstanceContent retrieveServiceInstanceContent();
}
