package com.vmware.vsphere.client;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * This representation of the Solution User contains:
 * - ID of the solution user
 * - Certificate of the solution user
 * - PrivateKey that allows one to sign with it
 * - SAML token (retrieved from SSO)
 *
 */
public interface SolutionUser {
   /**
    * A string that uniquely identifies this solution user.
    */
   public String getOwnerId();

   /**
    * The certificate of the solution user.
    */
   public X509Certificate getCertificate();

   /**
    * The private key of the service.
    * @return the private key.
    */
   public PrivateKey getPrivateKey();

   /**
    * The SAML token of the service.
    * @return the SAML token.
    */
   public SamlToken getSamlToken();
}
