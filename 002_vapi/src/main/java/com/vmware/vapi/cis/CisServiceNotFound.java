package com.vmware.vapi.cis;

import com.vmware.vapi.endpoint.config.ConfigurationException;

/**
 * A ConfigurationException subtype, so handlers that catch ConfigurationException also receive it.
 * Each constructor only forwards its arguments to the matching superclass constructor.
 */
public class CisServiceNotFound extends ConfigurationException {

   private static final long serialVersionUID = 1L;

   /**
    * Constructs an CisServiceNotFound with null <tt>detail message</tt> and
    * null <tt>cause throwable</tt>
    *
    */
   public CisServiceNotFound() {
      super();
   }

   /**
    * Constructs an CisServiceNotFound with the specified detail message and cause
    *
    * @param message
    *       The detail message
    * @param cause
    *       The cause
    */
   public CisServiceNotFound(String message, Throwable cause) {
      super(message, cause);
   }


   /**
    * Constructs an CisServiceNotFound with the specified detail message
    *
    * @param message
    *       The detail message
    */
   public CisServiceNotFound(String message) {
      super(message);
   }

   /**
    * Constructs an CisServiceNotFound with the specified cause.
    *
    * @param cause
    *       The cause throwable
    */
   public CisServiceNotFound(Throwable cause) {
      super(cause);
   }

}
