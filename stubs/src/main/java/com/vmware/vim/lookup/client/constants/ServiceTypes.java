/* Stand-in for the maker's lookup service client library: only what this project calls. */
package com.vmware.vim.lookup.client.constants;

import com.vmware.vim.binding.lookup.ServiceRegistration;

/** The service types registered in the lookup service (the stand-in server registers these). */
public final class ServiceTypes {
   private ServiceTypes() {
   }

   /** The SSO service: STS and SSO admin. */
   public static final ServiceRegistration.ServiceType SSO = new ServiceRegistration.ServiceType("cis", "sso");
}
