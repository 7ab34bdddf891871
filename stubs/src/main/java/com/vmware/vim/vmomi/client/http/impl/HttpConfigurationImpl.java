/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.security.KeyStore;

public class HttpConfigurationImpl implements HttpConfiguration {
   private KeyStore trustStore;
   /**
    * Kept but never read, so this stub caps no connections, unlike the library's pool.
    */
   private int maxConnections;
   private boolean nonBlockingIo;

   @Override
   public KeyStore getTrustStore() {
      return trustStore;
   }

   @Override
   public void setTrustStore(KeyStore trustStore) {
      this.trustStore = trustStore;
   }

   @Override
   public void setMaxConnections(int maxConnections) {
      this.maxConnections = maxConnections;
   }

   @Override
   public void setNonBlockingIo(boolean nonBlockingIo) {
      this.nonBlockingIo = nonBlockingIo;
   }
}
