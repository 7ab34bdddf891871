/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.exception;

/** The STS failed on its side. */
public class InternalError extends SsoRuntimeException {
   private static final long serialVersionUID = 1L;

   public InternalError(String message) {
      super(message, null);
   }

   public InternalError(String message, Throwable cause) {
      super(message, cause);
   }
}
