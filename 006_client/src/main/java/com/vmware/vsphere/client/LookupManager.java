package com.vmware.vsphere.client;

import com.vmware.cis.sso.client.SsoClient;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Encapsulates the lookup service knowledge of this service.
 */
public interface LookupManager {
   /**
    * Gets the Platform Service controller SSO URL served by PSC.
    *
    * @return
    *    the URL to the STS.
    */
   URL getSsoUrl() throws MalformedURLException;

   /**
    * Creates SSO client that talks to Platform Service controller
    * to acquire SSO SecurityTokens and they cache tokens.
    *
    * @return
    *    SSO client
    * @throws SsoClient.SsoClientException
    *    if client creation fails.
    */
   SsoClient getSsoClient() throws SsoClient.SsoClientException;
}
