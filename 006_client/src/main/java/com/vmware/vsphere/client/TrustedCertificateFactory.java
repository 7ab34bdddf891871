package com.vmware.vsphere.client;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

public class TrustedCertificateFactory {

   /**
    * Returns all trusted certificate from the keystore.
    *
    * @param vSphereKeystore
    *        the keystore to get the certificates from.
    * @throws KeyStoreException
    *         if there is a problem initializing the keystore or retrieving the certificate.
    * @return
    *         a collection of trust certificates.
    */
   public static X509Certificate[] getCertificates(VSphereKeyStore vSphereKeystore) throws KeyStoreException {
      // The keystore's KeyStoreException passes through unchanged. A null argument throws
      // NullPointerException.
      return vSphereKeystore.getTrustCertificates();
   }
}
