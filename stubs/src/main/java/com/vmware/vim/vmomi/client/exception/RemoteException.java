/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.exception;

/** The server could not be reached or its answer could not be read. */
public class RemoteException extends ClientException {
   private static final long serialVersionUID = 1L;

   public RemoteException(String message, Throwable cause) {
      super(message, cause);
   }
}
