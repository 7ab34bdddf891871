/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.exception;

/** The STS could not be reached or answered something unreadable. */
public class ServerCommunicationException extends SsoRuntimeException {
   private static final long serialVersionUID = 1L;

   public ServerCommunicationException(String message) {
      super(message, null);
   }

   public ServerCommunicationException(String message, Throwable cause) {
      super(message, cause);
   }
}
