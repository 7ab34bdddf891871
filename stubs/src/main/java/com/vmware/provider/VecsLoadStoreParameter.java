/* Stand-in for the maker's certificate-store (VECS) key store provider: only what this project calls. */
package com.vmware.provider;

import java.security.KeyStore;

/** Names the certificate store a "VKS" key store ({@link VecsProvider}) loads. */
public class VecsLoadStoreParameter implements KeyStore.LoadStoreParameter {
   private final String storeName;

   public VecsLoadStoreParameter(String storeName) {
      this.storeName = storeName;
   }

   String getStoreName() {
      return storeName;
   }

   @Override
   public KeyStore.ProtectionParameter getProtectionParameter() {
      return null;
   }
}
