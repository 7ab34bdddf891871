package com.vmware.vapi.endpoint.common;

/**
 * Failures are delivered only as RuntimeException, so checked exceptions must be wrapped first.
 */
public interface Callback<T> {
   /**
    * Called in case computation is successful
    * 
    * @param result
    *           computation result
    */
   void onResult(T result);

   /**
    * Called in case computation is not successful
    * 
    * @param e
    *           error
    */
   void onError(RuntimeException e);
}
