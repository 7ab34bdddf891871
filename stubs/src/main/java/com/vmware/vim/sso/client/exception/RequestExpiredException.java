/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.exception;

/** The request or the token it was based on expired. */
public class RequestExpiredException extends SsoRuntimeException {
   private static final long serialVersionUID = 1L;

   public RequestExpiredException(String message) {
      super(message, null);
   }

   public RequestExpiredException(String message, Throwable cause) {
      super(message, cause);
   }
}
