/*
 * Unchecked exception that wraps VIM service failures; each constructor forwards its message,
 * cause or both unchanged to RuntimeException, so a checked cause can travel up the stack
 * undeclared.
 */
package com.vmware.vsphere.client.exceptions;

/**
 * Wraps exceptions related to the VIM service.
 */
public class VimServiceException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public VimServiceException() {
      super();
   }

   public VimServiceException(String message, Throwable cause) {
      super(message, cause);
   }

   public VimServiceException(String message) {
      super(message);
   }

   public VimServiceException(Throwable cause) {
      super(cause);
   }
}
