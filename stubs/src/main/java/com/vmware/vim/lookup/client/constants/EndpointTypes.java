/* Stand-in for the maker's lookup service client library: only what this project calls. */
package com.vmware.vim.lookup.client.constants;

import com.vmware.vim.binding.lookup.ServiceRegistration;

/** The endpoint types of registered services (the stand-in server registers these). */
public final class EndpointTypes {
   private EndpointTypes() {
   }

   public static final ServiceRegistration.EndpointType SSO_STS =
         new ServiceRegistration.EndpointType("http", "sso.sts");

   public static final ServiceRegistration.EndpointType SSO_ADMIN =
         new ServiceRegistration.EndpointType("vmomi", "sso.admin");
}
