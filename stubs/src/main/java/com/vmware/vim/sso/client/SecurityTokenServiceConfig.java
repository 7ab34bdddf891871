/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executor;

/** Where the STS is, which certificates sign its tokens, and the holder-of-key identity. */
public class SecurityTokenServiceConfig {
   private final ConnectionConfig connectionConfig;
   private final X509Certificate[] signingCertificates;
   private final HolderOfKeyConfig holderOfKeyConfig;

   public SecurityTokenServiceConfig(ConnectionConfig connectionConfig,
         X509Certificate[] signingCertificates, Executor executor, HolderOfKeyConfig holderOfKeyConfig) {
      this.connectionConfig = connectionConfig;
      this.signingCertificates = signingCertificates;
      this.holderOfKeyConfig = holderOfKeyConfig;
   }

   public ConnectionConfig getConnectionConfig() {
      return connectionConfig;
   }

   public X509Certificate[] getSigningCertificates() {
      return signingCertificates;
   }

   public HolderOfKeyConfig getHolderOfKeyConfig() {
      return holderOfKeyConfig;
   }

   public static class ConnectionConfig {
      private final URL url;
      private final X509Certificate[] trustedRootCertificates;

      /** The third argument (an SSL protocol choice) is not used by this client. */
      public ConnectionConfig(URL url, X509Certificate[] trustedRootCertificates, Object sslConfig) {
         this.url = url;
         this.trustedRootCertificates = trustedRootCertificates;
      }

      public URL getUrl() {
         return url;
      }

      public X509Certificate[] getTrustedRootCertificates() {
         return trustedRootCertificates;
      }
   }

   public static class HolderOfKeyConfig {
      private final PrivateKey privateKey;
      private final X509Certificate certificate;

      /** The third argument (a security provider) is not used by this client. */
      public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate, Object provider) {
         this.privateKey = privateKey;
         this.certificate = certificate;
      }

      public PrivateKey getPrivateKey() {
         return privateKey;
      }

      public X509Certificate getCertificate() {
         return certificate;
      }
   }
}
