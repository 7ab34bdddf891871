/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.exception;

/** Base of the SSO client's checked failures: the token or the request was refused. */
public class SsoException extends Exception {
   private static final long serialVersionUID = 1L;

   public SsoException(String message, Throwable cause) {
      super(message, cause);
   }
}
