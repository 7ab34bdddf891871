/* Stand-in for the maker's SSO admin client library: only what this project calls. */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.admin.client.AdminClient;

/** Makes SSO admin clients from a configuration. */
public class VmomiClientFactory {
   private final VmomiClientConfiguration config;

   private VmomiClientFactory(VmomiClientConfiguration config) {
      this.config = config;
   }

   public static VmomiClientFactory createAdminClientFactory(VmomiClientConfiguration config) {
      return new VmomiClientFactory(config);
   }

   /** An anonymous client: no token is sent. */
   public AdminClient createAdminClient() {
      VmomiClientConfiguration.SslConfiguration ssl = config.getSslConfiguration();
      return new AdminClient(config.getServiceUri(), ssl != null ? ssl.getTrustStore() : null);
   }
}
