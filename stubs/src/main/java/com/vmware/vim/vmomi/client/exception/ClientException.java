/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.exception;

/** A call that failed in the client or on its way, not with a fault of the server. */
public class ClientException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ClientException(String message, Throwable cause) {
      super(message, cause);
   }
}
