/* Stand-in for the maker's API runtime (metadata services): only what this project calls. */
package com.vmware.vapi.metadata.service;

import com.vmware.vapi.Message;

/**
 * Metadata that was asked for cannot be found (e.g. a source file is missing).
 */
public class DataNotFound extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public DataNotFound(Message message, Throwable cause) {
      super(message.toString(), cause);
   }
}
