/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.exception;

/** The clocks of client and STS are too far apart. */
public class TimeSynchronizationException extends SsoRuntimeException {
   private static final long serialVersionUID = 1L;

   public TimeSynchronizationException(String message) {
      super(message, null);
   }

   public TimeSynchronizationException(String message, Throwable cause) {
      super(message, cause);
   }
}
