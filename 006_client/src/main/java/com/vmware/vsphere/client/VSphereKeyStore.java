package com.vmware.vsphere.client;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

/**
 *
 * Represents the TRUSTED_ROOT keystore.
 *
 *
 */
public interface VSphereKeyStore {
   /**
    * Default keystore entity type.
    */
   public static final String DEFAULT_KEYSTORE_TYPE = "VKS";

   /**
    * The alias of the TRUSTED_ROOTS keystore.
    * Used if a user-defined keystore path is not provided as configuration,
    * so VECS will provide the TRUSTED_ROOT certificates.
    */
   public static final String VECS_TRUSTED_ROOTS = "TRUSTED_ROOTS";

   /**
    * Gets entry from VSphere Keystore.
    */
   public KeyStore.Entry getKeyStoreEntry(String alias);

   /**
    * Gets the KeyStore containing root certificates
    * @return TrustStore instance
    */
   KeyStore getTrustStore();

   /**
    * Gets the trust Certificates contained in the keystore.
    *
    * @throws KeyStoreException
    *         if the keystore cannot be initialized.
    * @return the certificates
    */
   public X509Certificate[] getTrustCertificates() throws KeyStoreException;
}
