/*
 * Carries an API error value as an unchecked exception whose toString is the error's own text; no
 * message is passed to the superclass.
 */
package com.vmware.vapi.endpoint.vapi;

import com.vmware.vapi.data.ErrorValue;

public class ApiException extends RuntimeException {

   private static final long serialVersionUID = 1L;
   private final ErrorValue error;

   public ApiException(ErrorValue error) {
      this.error = error;
   }

   public ErrorValue getApiError() {
      return error;
   }

   @Override
   public String toString() {
      return error.toString();
   }

}
