/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core.exception;

public class InternalException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public InternalException(String message) {
      super(message);
   }
}
