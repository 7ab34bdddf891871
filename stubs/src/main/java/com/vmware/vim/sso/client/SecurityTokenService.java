/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client;

/**
 * The STS: issues, renews and validates tokens. Each call is one request to the STS URL (see
 * {@link DefaultSecurityTokenServiceFactory}).
 */
public interface SecurityTokenService {
   SamlToken acquireToken(String username, String password, TokenSpec tokenSpec);

   SamlToken acquireTokenByCertificate(TokenSpec tokenSpec);

   SamlToken acquireTokenByToken(SamlToken token, TokenSpec tokenSpec);

   SamlToken renewToken(SamlToken token, long tokenLifetimeSec);

   boolean validateToken(SamlToken token);
}
