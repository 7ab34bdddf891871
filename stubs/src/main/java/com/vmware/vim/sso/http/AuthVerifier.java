/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.http;

import com.vmware.vim.sso.client.SamlToken;

import java.io.IOException;

/** Checks a request signed with a holder-of-key token and returns the token. */
public interface AuthVerifier {
   /**
    * @throws AuthException when the token or the signature is refused
    */
   SamlToken verifyToken(Request request, String[] authorizationHeaders) throws IOException;
}
