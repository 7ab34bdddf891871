/*
 * Serves solution user credentials from a local key store entry, with the owner id read from
 * configuration. The three credential getters go through checkInitialized, which loads the private
 * key and certificate once, under a lock, from the entry named by a configured alias. Until both
 * are present, each getter throws SolutionUserConfigException, and the next call tries the load
 * again. getSamlToken passes those three values to the security token manager to get a token.
 */
package com.vmware.vsphere.client.impl;

import com.vmware.vcenter.configuration.ConfigurationService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.client.SecurityTokenManager;
import com.vmware.vsphere.client.SolutionUser;
import com.vmware.vsphere.client.VSphereKeyStore;
import com.vmware.vsphere.client.exceptions.SolutionUserConfigException;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SolutionUserStandaloneImpl implements SolutionUser {

   private static final Logger logger = LoggerFactory.getLogger(SolutionUserStandaloneImpl.class);
   /**
    * Set only after both key and certificate have loaded; volatile so the unlocked check in
    * initialize sees the write made under the lock.
    */
   private volatile boolean initialized = false;
   private final Object lockObj = new Object();

   @Autowired
   private ConfigurationService configurationService;

   @Autowired
   private VSphereKeyStore vsphereKeyStore;

   @Autowired
   private SecurityTokenManager securityTokenManager;

   private volatile PrivateKey privateKey;
   private volatile X509Certificate certificate;
   private volatile SamlToken samlToken;

   @Override
   public String getOwnerId() {
      if (checkInitialized()) {
         // The owner id is read from configuration on each call, but only after the key entry has
         // loaded, so a key store that is not ready also blocks this getter.
         return configurationService.getString("solution_user.owner_id");
      }

      throw new SolutionUserConfigException("Solution user owner ID cannot be found.");
   }

   @Override
   public X509Certificate getCertificate() {
      if (checkInitialized()) {
         return this.certificate;
      }

      throw new SolutionUserConfigException("Solution user key store not initialized.");
   }

   @Override
   public PrivateKey getPrivateKey() {
      if (checkInitialized()) {
         return this.privateKey;
      }

      throw new SolutionUserConfigException("Solution user key store not initialized.");
   }

   /**
    * Obtains a SAML token from the security token manager unless one is already held.
    */
   @Override
   public SamlToken getSamlToken() {
      // When no token is held, each call asks the manager again, and the call can throw
      // SolutionUserConfigException through the three getters.
      if (this.samlToken == null) {
         return this.securityTokenManager.getToken(
               getOwnerId(),
               getCertificate(),
               getPrivateKey());
      }

      return samlToken;
   }

   private void initialize() {
      if (initialized) {
         return;
      }
      // Double-checked locking: the second check stops two threads that both passed the first
      // check from loading the entry twice.
      synchronized (lockObj) {
         if (initialized) {
            return;
         }

         String alias = configurationService.getString("certificate.alias");
         // The cast requires the alias to name a private key entry; getKeyStoreEntry returns null
         // when the store is not ready or the lookup fails, and that case is handled below.
         KeyStore.PrivateKeyEntry entry =
               (KeyStore.PrivateKeyEntry) vsphereKeyStore.getKeyStoreEntry(alias);

         if (entry == null) {
            logger.error("Entry is NULL, returning");
            return;
         }

         this.privateKey = entry.getPrivateKey();
         this.certificate = (X509Certificate) entry.getCertificate();

         // Leaving initialized false after a partial entry makes the next getter call try the load
         // again.
         if (privateKey != null && certificate != null) {
            this.initialized = true;
            logger.debug("Initialized solution user key, alias={}", alias);
         } else {
            logger.warn("Unable to initialize solution user, alias={}", alias);
         }
      }
   }

   private boolean checkInitialized() {
      if (!initialized) {
         initialize();
      }

      return initialized;
   }

}
