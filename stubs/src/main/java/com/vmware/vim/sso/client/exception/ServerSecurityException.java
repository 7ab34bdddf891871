/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.exception;

/** The STS rejected the request's security (signature, holder of key). */
public class ServerSecurityException extends SsoRuntimeException {
   private static final long serialVersionUID = 1L;

   public ServerSecurityException(String message) {
      super(message, null);
   }

   public ServerSecurityException(String message, Throwable cause) {
      super(message, cause);
   }
}
