/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.exception;

/** A token that is malformed, expired or not signed by a trusted STS. */
public class InvalidTokenException extends SsoException {
   private static final long serialVersionUID = 1L;

   public InvalidTokenException(String message) {
      super(message, null);
   }

   public InvalidTokenException(String message, Throwable cause) {
      super(message, cause);
   }
}
