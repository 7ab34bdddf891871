/* Stand-in for the maker's directory-service (AFD) client: only what this project calls. */
package com.vmware.af;

/** A request to the local directory-service daemon failed. */
public class VmAfClientNativeException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public VmAfClientNativeException(String message) {
      super(message);
   }
}
