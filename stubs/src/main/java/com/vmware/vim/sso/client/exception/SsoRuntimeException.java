/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.exception;

/** Base of the SSO client's unchecked failures: communication, clocks, the server itself. */
public class SsoRuntimeException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public SsoRuntimeException(String message, Throwable cause) {
      super(message, cause);
   }
}
