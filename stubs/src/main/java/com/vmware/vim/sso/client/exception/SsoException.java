/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.exception;

/** Base of the SSO client's failures. */
public class SsoException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public SsoException(String message) {
      super(message);
   }

   public SsoException(String message, Throwable cause) {
      super(message, cause);
   }
}
