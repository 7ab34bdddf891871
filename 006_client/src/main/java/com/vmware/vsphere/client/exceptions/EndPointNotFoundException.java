package com.vmware.vsphere.client.exceptions;

/**
 * The EndPointNotFoundException is thrown when attempting to obtain a
 * particular end point of a service that cannot be found.
 */
public class EndPointNotFoundException extends RuntimeException {
   
   /**
    * Unchecked, so callers need not declare it. The fixed serial version keeps serialized
    * instances readable while the fields stay the same.
    */
   private static final long serialVersionUID = 1L;

   public EndPointNotFoundException() {
      super();
   }

   public EndPointNotFoundException(Throwable cause) {
      super(cause);

   }

   public EndPointNotFoundException(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * LookupManagerImpl passes only the requested endpoint type string as the message.
    */
   public EndPointNotFoundException(String message) {
      super(message);
   }
}
