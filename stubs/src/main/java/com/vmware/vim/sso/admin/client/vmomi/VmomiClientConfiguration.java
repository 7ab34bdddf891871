/* Stand-in for the maker's SSO admin client library: only what this project calls. */
package com.vmware.vim.sso.admin.client.vmomi;

import java.net.URI;
import java.security.KeyStore;

/** Where the SSO admin service is and which certificates to trust on https. */
public class VmomiClientConfiguration {
   private final URI serviceUri;
   private final SslConfiguration sslConfiguration;

   private VmomiClientConfiguration(URI serviceUri, SslConfiguration sslConfiguration) {
      this.serviceUri = serviceUri;
      this.sslConfiguration = sslConfiguration;
   }

   public URI getServiceUri() {
      return serviceUri;
   }

   public SslConfiguration getSslConfiguration() {
      return sslConfiguration;
   }

   public enum Version {
      Version2
   }

   public static class SslConfiguration {
      private final KeyStore trustStore;

      /** The first and last arguments (key store, host name verifier) are not used here. */
      public SslConfiguration(Object keyStore, KeyStore trustStore, Object hostnameVerifier) {
         this.trustStore = trustStore;
      }

      public KeyStore getTrustStore() {
         return trustStore;
      }
   }

   public static class Builder {
      private final URI serviceUri;
      private SslConfiguration sslConfiguration;

      public Builder(URI serviceUri, Version version) {
         this.serviceUri = serviceUri;
      }

      public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
         this.sslConfiguration = sslConfiguration;
         return this;
      }

      public VmomiClientConfiguration createConfig() {
         return new VmomiClientConfiguration(serviceUri, sslConfiguration);
      }
   }
}
