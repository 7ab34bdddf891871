/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.impl.SecurityTokenServiceImpl;

public final class DefaultSecurityTokenServiceFactory {
   private DefaultSecurityTokenServiceFactory() {
   }

   public static SecurityTokenService getSecurityTokenService(SecurityTokenServiceConfig config) {
      return new SecurityTokenServiceImpl(config);
   }
}
