/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.http;

/** A request's authentication (token or signature) was refused. */
public class AuthException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public AuthException(String message) {
      super(message);
   }

   public AuthException(String message, Throwable cause) {
      super(message, cause);
   }
}
