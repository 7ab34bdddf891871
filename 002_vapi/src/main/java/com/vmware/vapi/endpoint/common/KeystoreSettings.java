package com.vmware.vapi.endpoint.common;

/**
 * Only the type is exposed here. Path and passwords are not part of this interface.
 */
public interface KeystoreSettings {
   /**
    * Get the keystore file type
    */
   String getType();
}
