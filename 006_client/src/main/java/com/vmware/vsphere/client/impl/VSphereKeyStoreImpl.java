/*
 * Loads a key store and a trust store of the same type, retrying in the background until a load
 * succeeds, then hands out entries and trusted certificates from them. init schedules initialize
 * at a fixed rate, and a successful load cancels that task. The getters also call initialize when
 * the stores are not yet loaded, so a caller can trigger the load before the next scheduled run;
 * while loading still fails they return null. Configuration chooses between a default store type
 * loaded by name and an override type read from a file with a password.
 */
package com.vmware.vsphere.client.impl;

import com.vmware.provider.VecsLoadStoreParameter;
import com.vmware.vcenter.common.util.concurrent.BackgroundExecutorService;
import com.vmware.vcenter.configuration.ConfigurationService;
import com.vmware.vsphere.client.VSphereKeyStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VSphereKeyStoreImpl implements VSphereKeyStore {

   private static final Logger logger = LoggerFactory.getLogger(VSphereKeyStoreImpl.class);

   /**
    * Both flags are volatile so the unlocked checks in initialize see writes made by other
    * threads; initialized becomes true only after both stores have loaded.
    */
   private volatile boolean initialized = false;
   private volatile boolean contextInitialized = false;
   private volatile KeyStore keyStore;
   private volatile KeyStore trustStore;

   private static final int INITIALIZE_RETRY_INTERVAL_MS = 5000;

   private final Object lockObj = new Object();

   /**
    * Assigned in init before contextInitialized is set, so any initialize call that gets past that
    * flag finds a task it can cancel.
    */
   private ScheduledFuture<?> initTask;

   @Autowired
   private BackgroundExecutorService executor;

   @Autowired
   private ConfigurationService configurationService;

   /**
    * Intended to run once at startup; the task fires at once and then every five seconds. Because
    * contextInitialized is set only after scheduling, the first run may still find it false and
    * return, which leaves the load to the next run.
    */
   public void init() {
      initTask = executor.scheduleAtFixedRate(new Runnable() {
         @Override
         public void run() {
            initialize();
         }
      }, 0, INITIALIZE_RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS);

      contextInitialized = true;
   }

   private void initialize() {
      if (!contextInitialized) {
         return;
      }

      if (initialized) {
         return;
      }

      synchronized (lockObj) {
         if (initialized) {
            return;
         }

         String type = "VKS";
         String path = null;
         String pword = null;
         char[] password = null;
         FileInputStream fis_ks = null;
         FileInputStream fis_ts = null;

         try {
            // Without the override flag, type keeps its default and path and password stay null.
            if (configurationService.getBoolean("keystore.override", false)) {
               type = configurationService.getString("keystore.type");
               path = configurationService.getString("keystore.path");
               pword = configurationService.getString("keystore.password");
            }

            logger.debug("Using keystore config type={}, path={}", type, path);

            if (StringUtils.isNotBlank(path)) {
               // Two separate streams are opened on the same file because each load reads its
               // stream to the end.
               fis_ks = new FileInputStream(path);
               fis_ts = new FileInputStream(path);
            }

            if (StringUtils.isNotBlank(pword)) {
               password = pword.toCharArray();
            }

            this.keyStore = KeyStore.getInstance(type);
            this.trustStore = KeyStore.getInstance(type);

            // The default type loads by store name: the key store from the configured certificate
            // alias and the trust store from a fixed name. Other types read the file streams; when
            // no path is set the streams are null, and KeyStore.load then creates an empty store.
            if (type.equals("VKS")) {
               String storeName = configurationService.getString("certificate.alias");
               this.keyStore.load(new VecsLoadStoreParameter(storeName));
               this.trustStore.load(new VecsLoadStoreParameter("TRUSTED_ROOTS"));
            } else {
               this.keyStore.load(fis_ks, password);
               this.trustStore.load(fis_ts, password);
            }

            this.initialized = true;
            // cancel(false) lets the current run finish and prevents later runs.
            initTask.cancel(false);

            logger.debug("Initialized keystore.");

         } catch (Exception e) {
            // Any failure, such as an unknown type or a missing file, leaves initialized false, so
            // the next scheduled run or getter call tries again.
            logger.warn("Unable to load keystore.", e);
         } finally {
            if (fis_ks != null) {
               try {
                  fis_ks.close();
               } catch (IOException e) {
                  logger.error("Exception closing file stream.", e);
               }
            }
            if (fis_ts != null) {
               try {
                  fis_ts.close();
               } catch (IOException e) {
                  logger.error("Exception closing file stream.", e);
               }
            }
         }
      }
   }

   @Override
   public KeyStore getTrustStore() {
      if (!checkInitialized()) {
         return null;
      }

      return this.trustStore;
   }

   @Override
   public X509Certificate[] getTrustCertificates() throws KeyStoreException {
      // A store that has not loaded makes this method throw, whereas the other getters return
      // null.
      KeyStore trustStore = getTrustStore();

      if (trustStore == null) {
         throw new IllegalStateException("VECS trust store not initialized yet!");
      }

      List<X509Certificate> trustedCertList = new ArrayList<X509Certificate>();

      Enumeration<String> aliases = trustStore.aliases();
      while (aliases.hasMoreElements()) {
         String certAlias = aliases.nextElement();
         // Aliases whose certificate is null or not X.509 are skipped; for example, three aliases
         // with one non-X.509 certificate give an array of two.
         if (trustStore.getCertificate(certAlias) instanceof X509Certificate) {
            trustedCertList.add((X509Certificate) trustStore.getCertificate(certAlias));
         }
      }

      return trustedCertList.toArray(new X509Certificate[trustedCertList.size()]);
   }

   @Override
   public KeyStore.Entry getKeyStoreEntry(String alias) {
      if (!checkInitialized()) {
         return null;
      }

      KeyStore.ProtectionParameter protectionParam = null;

      // The configured password is used only when the override is on and a password key exists;
      // otherwise the entry is read with a null password.
      if (configurationService.getBoolean("keystore.override", false)
         && configurationService.containsKey("keystore.password")) {
         char[] password = configurationService.getString("keystore.password").toCharArray();
         protectionParam = new KeyStore.PasswordProtection(password);
      } else {
         protectionParam = new KeyStore.PasswordProtection(null);
      }

      try {
         // Lookup errors return null, the same result as a store that has not loaded, so callers
         // cannot tell the two cases apart.
         return this.keyStore.getEntry(alias, protectionParam);
      } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
         logger.error("Error retrieving key entry for alias {}", alias, e);
         return null;
      }
   }

   private boolean checkInitialized() {
      if (!initialized) {
         initialize();
      }

      return initialized;
   }

}
