package com.vmware.vsphere.client.exceptions;

/**
 * The ServiceNotFoundException is thrown when the lookup service has no
 * registration of the requested service type.
 */
public class ServiceNotFoundException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * LookupManagerImpl passes the service type as "product:type".
    */
   public ServiceNotFoundException(String message) {
      super(message);
   }
}
