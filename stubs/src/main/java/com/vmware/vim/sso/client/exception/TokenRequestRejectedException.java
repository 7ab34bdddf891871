/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.exception;

/** The STS refused to issue the token (bad credentials, policy). */
public class TokenRequestRejectedException extends SsoException {
   private static final long serialVersionUID = 1L;

   public TokenRequestRejectedException(String message) {
      super(message, null);
   }

   public TokenRequestRejectedException(String message, Throwable cause) {
      super(message, cause);
   }
}
