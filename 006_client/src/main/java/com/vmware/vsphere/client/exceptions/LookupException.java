package com.vmware.vsphere.client.exceptions;

/**
 * The LookupException is thrown when a query to the lookup service fails.
 */
public class LookupException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public LookupException(String message, Throwable cause) {
      super(message, cause);
   }
}
