package com.vmware.vsphere.client.exceptions;

/**
 * TokenProviderException represents failures or exceptional conditions while
 * obtaining SAML security tokens
 */
public class TokenProviderException extends RuntimeException {
   
   /**
    * Unchecked, so callers need not declare it. The fixed serial version keeps serialized
    * instances readable.
    */
   private static final long serialVersionUID = 1L;

   public TokenProviderException() {
      super();
   }

   /**
    * SecurityTokenManagerImpl uses this form, so the message is derived from the wrapped cause.
    */
   public TokenProviderException(Throwable cause) {
      super(cause);

   }

   public TokenProviderException(String message, Throwable cause) {
      super(message, cause);
   }

   public TokenProviderException(String message) {
      super(message);
   }
}
