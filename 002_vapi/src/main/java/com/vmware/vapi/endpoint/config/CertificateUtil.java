package com.vmware.vapi.endpoint.config;

import com.vmware.provider.VecsLoadStoreParameter;
import com.vmware.vapi.endpoint.common.JksKeystoreSettings;
import com.vmware.vapi.endpoint.common.KeystoreSettings;
import com.vmware.vapi.endpoint.common.VecsKeystoreSettings;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.admin.exception.CertificateValidationException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

/**
 * A utility class for loading keystores, obtaining certificates and keys,
 * and downloading the trusted root certificates from the SSO server
 */
public class CertificateUtil {

   private static final Logger LOGGER = Logger.get(CertificateUtil.class);

   /**
    * Converts a X.509 certificate in a base-64 encoded string back into a
    * {@link X509Certificate} object
    *
    * @param base64Certificate
    *           Base-64 encoded X.509 certificate
    * @return The certificate
    */
   public X509Certificate base64StringToX509Certificate(String base64Certificate) {
      X509Certificate certificate = null;
      try {
         CertificateFactory factory = CertificateFactory.getInstance("X509");
         // Bytes that do not form a valid certificate surface as CertificateException from
         // generateCertificate. That exception is logged with the full input string and rethrown
         // unchecked.
         certificate = (X509Certificate) factory.generateCertificate(
               new ByteArrayInputStream(Base64.decodeBase64(base64Certificate)));
         LOGGER.trace("Certificate {0}", certificate);
         return certificate;
      } catch (CertificateException e) {
         LOGGER.error("Can't convert {0} to X509Certificate.", base64Certificate);
         throw new RuntimeException(e);
      }
   }

   /**
    * Supports only JKS-style file settings and VECS settings. The KeyStore instance is created
    * from the settings type first, so an unknown type name fails with a wrapped KeyStoreException
    * before the settings class is checked. An unsupported settings class throws
    * IllegalArgumentException unwrapped, because no catch below handles it.
    */
   public KeyStore loadKeystore(KeystoreSettings settings) {
      try {
         KeyStore keyStore = KeyStore.getInstance(settings.getType());
         if (settings instanceof JksKeystoreSettings) {
            JksKeystoreSettings jksSettings = (JksKeystoreSettings) settings;
            // The finally block closes the stream even when load throws, so a bad password or
            // corrupt file does not leak the file handle.
            FileInputStream in = new FileInputStream(jksSettings.getPath());
            try {
               keyStore.load(in, jksSettings.getPassword());
            } finally {
               if (in != null) {
                  in.close();
               }
            }

         } else if (settings instanceof VecsKeystoreSettings) {
            VecsKeystoreSettings vecsSettings = (VecsKeystoreSettings) settings;
            // A VECS store is opened by its store name through the provider's load-store
            // parameter. No file path or store password is used.
            keyStore.load(new VecsLoadStoreParameter(vecsSettings.getName()));
         } else {
            throw new IllegalArgumentException("The Keystore settings type is not supported");
         }
         return keyStore;
      } catch (FileNotFoundException e) {
         throw new RuntimeException(e);
      } catch (KeyStoreException e) {
         throw new RuntimeException(e);
      } catch (CertificateException e) {
         throw new RuntimeException(e);
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(e);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Converts a list of base64 encoded certificate strings
    * into a list of X509Certificate objects
    *
    * @param sslTrust
    *       base64 encoded certificates
    * @return
    *       X509Certificate array.
    */
   public X509Certificate[] sslTrustToX509Certificates(String[] sslTrust) {
      // A null array is rejected, while an empty array yields an empty result. One bad element
      // aborts the whole conversion, and no partial array is returned.
      if (sslTrust == null) {
         throw new IllegalArgumentException("SSL trust can not be null.");
      }
      ArrayList<X509Certificate> result = new ArrayList<X509Certificate>(sslTrust.length);
      for (String s : sslTrust) {
         X509Certificate certificate = base64StringToX509Certificate(s);
         result.add(certificate);
      }
      // Output order matches input order.
      return result.toArray(new X509Certificate[sslTrust.length]);
   }

   /**
    * Retrieves the root certificates from a server using an anonymous
    * connection
    *
    * @param ssoAdminUri
    *           The URI of the sso admin to retrieve the certificates
    *
    * @return The list of retrieved trusted certificates
    */
   public X509Certificate[] downloadTrustedRootCertificatesNoSsl(
         URI ssoAdminUri) {
      // A null truststore means no SSL configuration is set on the client.
      return downloadTrustedRootCertificates(ssoAdminUri, null);
   }

   /**
    * Retrieves the root certificates from a server using an anonymous
    * connection (SSL if truststore is passed).
    *
    * @param ssoAdminUri
    *           The URI of the sso admin to retrieve the certificates
    * @param truststore
    *           A trust store needed for the SSL connection. If null, the
    *           connection will be non-SSL
    *
    * @return The list of retrieved trusted certificates
    */
   public X509Certificate[] downloadTrustedRootCertificates(
         URI ssoAdminUri,
         KeyStore truststore) {
      LOGGER.info("Creating anonymous SSO Admin Client for URI {0}", ssoAdminUri);

      VmomiClientConfiguration.Builder configBuilder =
            new VmomiClientConfiguration.Builder(ssoAdminUri, VmomiClientConfiguration.Version.Version2);

      if(truststore != null) {
         VmomiClientConfiguration.SslConfiguration sslConfig =
            new VmomiClientConfiguration.SslConfiguration(null, truststore, null);
         configBuilder.setSslConfiguration(sslConfig);
      }
      VmomiClientConfiguration vmomiClientConfig = configBuilder.createConfig();

     // Declared outside the try so that finally can dispose it. It stays null if creation fails,
     // and then there is nothing to dispose.
     AdminClient anonymousSsoAdminClient = null;
     try{
         anonymousSsoAdminClient = anonymousSsoAdminClient(vmomiClientConfig);

         Set<X509Certificate> ssoTrustedRootCertificatesSet =
               anonymousSsoAdminClient.getServerConfigurator().getIssuersCertificates();
         // The set gives no ordering guarantee, so callers must not rely on the array order.
         return ssoTrustedRootCertificatesSet.toArray(
               new X509Certificate[ssoTrustedRootCertificatesSet.size()]);
     } catch ( CertificateValidationException e) {
        LOGGER.error(e, "Could not create SSO admin client.");
        throw e;
     } finally {
        if (anonymousSsoAdminClient != null) {
           anonymousSsoAdminClient.dispose();
        }
     }
   }

   /**
    * Obtain an X.509 certificate from a keystore
    *
    * @param keystore
    *           The keystore to retrieve the certificate from
    * @param alias
    *           The alias of the certificate
    * @return The X.509 certificate
    */
   public X509Certificate getCertificate(KeyStore keystore, String alias) {
      LOGGER.debug("Get certificate from keystore {0}, alias {1}", keystore, alias);

      try {
         // KeyStore.getCertificate returns null for an unknown alias, so this method returns null
         // rather than throwing. A non-X.509 entry fails the cast with ClassCastException.
         return (X509Certificate) keystore.getCertificate(alias);
      } catch (KeyStoreException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Obtains a private key from a keystore
    *
    * @param keystore
    *           The keystore to retrieve the key from
    * @param alias
    *           The alias of the key
    * @param password
    *           The password of the key
    * @return The private key
    */
   public PrivateKey getPrivateKey(KeyStore keystore, String alias, char[] password) {
      LOGGER.debug("Get private key from keystore {0}, alias {1}", keystore, alias);

      try {
         // KeyStore.getKey returns null for an unknown alias or a non-key entry. A secret key
         // instead of a private key fails the cast. A wrong password surfaces as a wrapped
         // UnrecoverableKeyException.
         return (PrivateKey) keystore.getKey(alias, password);
      } catch (KeyStoreException e) {
         throw new RuntimeException(e);
      } catch (UnrecoverableKeyException e) {
         throw new RuntimeException(e);
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Create an anonymous SSO admin client.
    *
    * @param vmomiClientConfig
    *             The configuration of the vmomi client
    *
    * @return An anonymous AdminClient
    */
   AdminClient anonymousSsoAdminClient(
         VmomiClientConfiguration vmomiClientConfig) {
      // Each call builds a new factory and client, and the caller owns the result and must dispose
      // it.
      return VmomiClientFactory
            .createAdminClientFactory(vmomiClientConfig).createAdminClient();
   }
}
