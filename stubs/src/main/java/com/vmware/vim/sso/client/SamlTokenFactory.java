/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.impl.SamlTokenImpl;

import java.security.cert.X509Certificate;

/** Reads tokens from their XML ({@link SamlTokenImpl} describes the format). */
public class SamlTokenFactory {
   /** How far the clocks of STS and this host may differ when a token's validity is checked. */
   private static final long CLOCK_TOLERANCE_SEC = 600;

   /** Reads a token this program kept itself; its signature is not checked again. */
   public SamlToken parseToken(String tokenXml) throws InvalidTokenException {
      return SamlTokenImpl.parse(tokenXml);
   }

   /** Reads a token and checks that one of the certificates signed it and that it holds now. */
   public SamlToken parseToken(String tokenXml, X509Certificate[] trustedCertificates)
         throws InvalidTokenException {
      SamlTokenImpl token = SamlTokenImpl.parse(tokenXml);
      token.verify(trustedCertificates, CLOCK_TOLERANCE_SEC);
      return token;
   }
}
