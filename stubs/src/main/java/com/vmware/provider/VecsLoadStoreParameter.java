/* Stand-in for the maker's certificate-store (VECS) key store provider: only what this project calls. */
package com.vmware.provider;

import java.security.KeyStore;

/**
 * Names the certificate store a "VKS" key store loads. No "VKS" provider is installed here, so
 * {@code KeyStore.getInstance("VKS")} fails before this is used and the callers fall back to
 * their file key stores.
 */
public class VecsLoadStoreParameter implements KeyStore.LoadStoreParameter {
   public VecsLoadStoreParameter(String storeName) {
   }

   @Override
   public KeyStore.ProtectionParameter getProtectionParameter() {
      return null;
   }
}
