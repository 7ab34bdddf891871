/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

import java.security.KeyStore;

/** Transport settings of a client: the trust for https, connection limits and IO mode. */
public interface HttpConfiguration {
   KeyStore getTrustStore();

   void setTrustStore(KeyStore trustStore);

   void setMaxConnections(int maxConnections);

   void setNonBlockingIo(boolean nonBlockingIo);

   public static class Factory {
      public static HttpConfiguration newInstance() {
         return new HttpConfigurationImpl();
      }
   }
}
