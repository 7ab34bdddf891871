/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.cis.sso.client;

import com.vmware.vim.sso.admin.client.AdminClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;

/** The SSO services found through the lookup service (the STS URL is not used by this client). */
public class SsoClient {
   private final String adminUrl;
   private final KeyStore trustStore;

   public SsoClient(String adminUrl, String stsUrl, KeyStore trustStore) {
      this.adminUrl = adminUrl;
      this.trustStore = trustStore;
   }

   public AdminClient createAdminClient() throws SsoClientException {
      try {
         return new AdminClient(new URI(adminUrl), trustStore);
      } catch (URISyntaxException e) {
         throw new SsoClientException("Bad SSO admin URL " + adminUrl, e);
      }
   }

   public static class SsoClientException extends Exception {
      private static final long serialVersionUID = 1L;

      public SsoClientException(String message) {
         super(message);
      }

      public SsoClientException(String message, Throwable cause) {
         super(message, cause);
      }
   }
}
