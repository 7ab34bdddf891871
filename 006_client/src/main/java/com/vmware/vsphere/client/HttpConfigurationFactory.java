package com.vmware.vsphere.client;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.security.KeyStore;
import java.util.concurrent.ExecutorService;

public class HttpConfigurationFactory {
    /**
     * Creates a new HttpClientConfiguration for the given keystore and executor.
     *
     * @param vSphereKeyStore
     *    The VSphereKeystore, containing the TRUSTED_ROOT keystore.
     * @param executor
     *    The executor which will be used for VLSI asynchronous invocations.
     *
     * @param useNIO
     *    True to use the new non blocking connection manager.
     * @return
     *    the created HttpClientConfiguration
     */
   public static HttpClientConfiguration createHttpClientConfiguration(
         VSphereKeyStore vSphereKeyStore,
         ExecutorService executor,
         boolean useNIO) {
      KeyStore trustStore = vSphereKeyStore.getTrustStore();

      // Only this overload rejects a missing trust store; the KeyStore overload accepts null and
      // leaves the trust store unset.
      if (trustStore == null) {
         throw new IllegalStateException("Keystore has not initialized yet");
      }
      return createHttpClientConfiguration(trustStore, executor, useNIO);
   }

   /**
    * Creates a new HttpClientConfiguration for the given keystore and executor.
    *
    * @param trustStore
    *    The trust store
    * @param executor
    *    The executor which will be used for VLSI asynchronous invocations.
    * @param useNIO
    *    True to use the new non blocking connection manager.
    * @return
    *    the created HttpClientConfiguration
    */
   public static HttpClientConfiguration createHttpClientConfiguration(
         KeyStore trustStore,
         ExecutorService executor,
         boolean useNIO) {
      HttpConfiguration httpConfiguration = createHttpConfiguration(trustStore, useNIO);

      HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
      clientConfig.setHttpConfiguration(httpConfiguration);

      // With a null executor, no executor is set, so the configuration keeps whatever default it
      // has.
      if (executor != null) {
         clientConfig.setExecutor(executor);
      }

      return clientConfig;
   }

   private static HttpConfiguration createHttpConfiguration(KeyStore trustStore, boolean useNIO) {
      HttpConfiguration httpConfiguration = HttpConfiguration.Factory.newInstance();
      // A null trust store leaves the setting untouched. Non-blocking IO is always set from the
      // flag.
      if (trustStore != null) {
         httpConfiguration.setTrustStore(trustStore);
      }
      httpConfiguration.setNonBlockingIo(useNIO);

      return httpConfiguration;
   }
}
