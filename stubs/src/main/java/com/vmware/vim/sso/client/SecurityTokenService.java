/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

/**
 * The STS: issues, renews and validates tokens. Each call is one request to the STS URL (see
 * {@link DefaultSecurityTokenServiceFactory}).
 */
public interface SecurityTokenService {
   SamlToken acquireToken(String username, String password, TokenSpec tokenSpec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException;

   SamlToken acquireTokenByCertificate(TokenSpec tokenSpec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException;

   SamlToken acquireTokenByToken(SamlToken token, TokenSpec tokenSpec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException;

   SamlToken renewToken(SamlToken token, long tokenLifetimeSec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException;

   boolean validateToken(SamlToken token)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException;
}
