package com.vmware.vapi.endpoint.common;

/**
 * Thrown when a remote communication request times out.
 */
public class RemoteCommunicationTimeoutException extends RemoteCommunicationException {
   /**
    * Callers catching RemoteCommunicationException also receive timeouts.
    */
   private static final long serialVersionUID = 1L;
}
