/*
 * Issues SAML tokens for solution users and caches them per solution owner id. getToken returns a
 * cached token while it outlives the requested minimum; otherwise it obtains a new two-hour,
 * renewable, delegable token by certificate holder-of-key authentication and stores it in the
 * cache. To build the token service, the lookup manager supplies an SSO client, whose admin client
 * provides the issuer certificates, and the STS URL, while the vSphere key store supplies the
 * trusted connection certificates. Checked SSO, keystore and URL errors surface as
 * TokenProviderException.
 */
package com.vmware.vsphere.client.impl;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vsphere.client.LookupManager;
import com.vmware.vsphere.client.SecurityTokenManager;
import com.vmware.vsphere.client.VSphereKeyStore;
import com.vmware.vsphere.client.exceptions.TokenProviderException;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.ehcache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Obtain tokens from STS service.
 */
public class SecurityTokenManagerImpl implements SecurityTokenManager {

   private static final Logger logger = LoggerFactory.getLogger(SecurityTokenManagerImpl.class);


   /**
    * Keyed by solutionOwnerId alone, so calls with the same owner id but a different certificate
    * share one cached token.
    */
   @Autowired
   private Cache<Object, Object> securityTokenCache;

   @Autowired
   private LookupManager lookupManager;

   @Autowired
   private VSphereKeyStore vSphereKeyStore;

   public SecurityTokenManagerImpl() {
   }

   /**
    * Requires a cached token to stay valid for more than 600 seconds before it is reused.
    */
   @Override
   public SamlToken getToken(String solutionOwnerId,
                             X509Certificate solutionUserCert,
                             PrivateKey solutionUserPk)
                                 throws TokenProviderException {
      // 10 minutes
      return getToken(solutionOwnerId, solutionUserCert, solutionUserPk, 60 * 10);
   }

   /**
    * Returns the cached token when its remaining lifetime in seconds is strictly greater than
    * durationSeconds, and otherwise requests and caches a new one. For example, with the default
    * of 600, a token expiring in nine minutes (540 s) is replaced.
    */
   @Override
   public SamlToken getToken(String solutionOwnerId,
                             X509Certificate solutionUserCert,
                             PrivateKey solutionUserPk, int durationSeconds)
                                 throws TokenProviderException {

      SamlToken token;
      try {
         String cacheKey = solutionOwnerId;
         Object value = securityTokenCache.get(cacheKey);
         if (value != null) {
            token = (SamlToken) value;

            // Check if we have a cached token
            if (token != null) {
               // Integer division truncates, so 90.9 seconds left counts as 90; an expired token
               // gives a negative value and is never reused.
               long actualDurationSeconds = (token.getExpirationTime().getTime()
                  - new Date().getTime()) / 1000;

               // If the token is more then the required minimum - return it
               if (actualDurationSeconds > durationSeconds) {
                  return token;
               }
            }

         }

         // a new token is needed
         int maxLifeTime = 60 * 60 * 2; // 2 hours
         // The requested lifetime is fixed at 7200 seconds whatever durationSeconds asked for.
         token = acquireTokenByCertificate(solutionUserCert, solutionUserPk, maxLifeTime);

         // put the new value in the cache
         securityTokenCache.put(cacheKey, token);

         // Returns the new token, which replaced any cached value under the same owner id.
         return token;
      } catch (InvalidTokenException | TokenRequestRejectedException
            | CertificateValidationException | KeyStoreException
            | MalformedURLException | URISyntaxException | SsoClient.SsoClientException e) {
         logger.error("Unable to acquire solution user token for subject {}",  //$NON-NLS-1$
            solutionUserCert.getSubjectDN(), e);
         // Only the listed checked exceptions are wrapped; runtime failures such as
         // LookupException from the lookup manager propagate unchanged.
         throw new TokenProviderException(e);
      }
   }

   /**
    * Creates a security token Service for a specific certificate.
    *
    * @param solutionUserCert
    * @param solutionUserPk
    * @return
    * @throws TokenProviderException
    * @throws URISyntaxException
    * @throws SsoClient.SsoClientException
    * @throws KeyStoreException
    * @throws MalformedURLException
    */
   private SecurityTokenService createSecurityTokenService(
                                X509Certificate solutionUserCert,
                                PrivateKey solutionUserPk)
                                    throws TokenProviderException,
                                    URISyntaxException, SsoClient.SsoClientException,
                                    KeyStoreException, MalformedURLException {

      // Instantiate the SsoClient
      SsoClient ssoClient = lookupManager.getSsoClient();
      // The admin client is used only to fetch the issuer certificates that the STS configuration
      // receives as signing certificates.
      AdminClient adminClient = ssoClient.createAdminClient();

      X509Certificate[] signingCerts = adminClient.getServerConfigurator().
              getIssuersCertificates().toArray(new X509Certificate[0]);

      // Certificates trusted for the STS connection come from the local key store, not from the
      // lookup-service registrations.
      X509Certificate[] trustedCerts = vSphereKeyStore.getTrustCertificates();

      // Set the holder-of-key config
      SecurityTokenServiceConfig.HolderOfKeyConfig solutionUserHokConfig =
              new SecurityTokenServiceConfig.HolderOfKeyConfig(solutionUserPk,
                                                               solutionUserCert,
                                                               null);

      // Runs a second lookup-service query, separate from the one inside getSsoClient above.
      URL stsUrl = lookupManager.getSsoUrl();
      SecurityTokenServiceConfig.ConnectionConfig connConfig =
              new SecurityTokenServiceConfig.ConnectionConfig(stsUrl, trustedCerts, null);

      // Create the STS
      SecurityTokenServiceConfig stsConfig =
              new SecurityTokenServiceConfig(connConfig, signingCerts, null, solutionUserHokConfig);
      // A new token service is built on every acquisition; nothing here caches it.
      return DefaultSecurityTokenServiceFactory.getSecurityTokenService(stsConfig);

   }

   /**
    * Obtain a STS token from a SAML identity certificate
    *
    * @param solutionUserCert
    * @param solutionUserPk
    * @param tokenLifetimeSecs
    * @return
    * @throws InvalidTokenException
    * @throws TokenRequestRejectedException
    * @throws CertificateValidationException
    * @throws TokenProviderException
    * @throws KeyStoreException
    * @throws MalformedURLException
    * @throws URISyntaxException
    * @throws SsoClient.SsoClientException
    */
   private SamlToken acquireTokenByCertificate(X509Certificate solutionUserCert,
                                               PrivateKey solutionUserPk, long tokenLifetimeSecs)
                                                   throws InvalidTokenException,
                                                   TokenRequestRejectedException,
                                                   CertificateValidationException,
                                                   TokenProviderException, KeyStoreException,
                                                   MalformedURLException, URISyntaxException,
                                                   SsoClient.SsoClientException {

      // Create a token specification
      TokenSpec tokenSpec = createTokenSpec(tokenLifetimeSecs, null, new TokenSpec.DelegationSpec(true));

      // Obtain a token
      SecurityTokenService sts = createSecurityTokenService(solutionUserCert, solutionUserPk);
      // Authenticates with the solution user's certificate and private key set as the
      // holder-of-key configuration.
      SamlToken token = sts.acquireTokenByCertificate(tokenSpec);

      return token;
   }

   /**
    * Token specification defines the token lifetime and whether delegation is
    * allowed.
    *
    * @param tokenLifetimeSecs
    * @param audienceRestrictions
    * @param delegationSpec
    * @return
    */
   private TokenSpec createTokenSpec(long tokenLifetimeSecs,
                                     String[] audienceRestrictions,
                                     TokenSpec.DelegationSpec delegationSpec) {
      // The builder takes the lifetime in seconds and the token is always marked renewable; with
      // the only caller, delegation is enabled and audienceRestrictions is null, so no audience
      // restriction is added.
      TokenSpec.Builder builder = new TokenSpec.Builder(tokenLifetimeSecs);

      if (delegationSpec != null) {
         builder.delegationSpec(delegationSpec);
      }

      // The restrictions go through a HashSet, so duplicate audiences collapse to one.
      if (audienceRestrictions != null) {
         HashSet<String> restrictions = new HashSet<String>();
         restrictions.addAll(Arrays.asList(audienceRestrictions));
         builder.audienceRestriction(restrictions);
      }

      return builder.renewable(true).createTokenSpec();
   }

}
