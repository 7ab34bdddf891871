/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.common;

import com.vmware.vim.vmomi.client.exception.ClientException;

/** The server answered with an HTTP status other than 200. */
public class UnexpectedStatusCodeException extends ClientException {
   private static final long serialVersionUID = 1L;

   private final int statusCode;

   public UnexpectedStatusCodeException(int statusCode) {
      super("Unexpected status code: " + statusCode, null);
      this.statusCode = statusCode;
   }

   public int getStatusCode() {
      return statusCode;
   }
}
