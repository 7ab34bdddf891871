package com.vmware.vsphere.client;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.client.exceptions.TokenProviderException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * SecurityTokenManager
 * Acquires and caches Security Tokens
 */
public interface SecurityTokenManager {
   /**
    * The default token life time.
    */
   int DEFAULT_TOKEN_LIFETIME_SECS = 2 * 60 * 60; // 2 hours

   /**
    * The default token guaranteed life time.
    */
   int DEFAULT_TOKEN_GUARANTEED_LIFE_SECS = 10 * 60; // 10 minutes

   /**
    * Acquires SAML token for a particular audience.
    * @param audience
    *    The URL of the vCenter server, where the SecurityToken will be used.
    *
    * @return
    *    SamlToken for the resource server.
    */
   SamlToken getToken(String audience, X509Certificate certificate, PrivateKey privateKey) throws TokenProviderException;

   /**
    * Acquires SAML token for a particular audience.
    * @param audience
    *    The URL of the vCenter server, where the SecurityToken will be used.
    * @param tokenLifetimeSec
    *    The token lifetime in seconds.
    *
    * @return
    *    SamlToken for the resource server.
    */
   SamlToken getToken(String audience, X509Certificate certificate, PrivateKey privateKey, int tokenLifetimeSec)
         throws TokenProviderException;
}
