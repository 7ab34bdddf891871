/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest;

/**
 * A REST request cannot be served (e.g. no route matches it); carries the HTTP status to
 * answer with.
 */
public class RestException extends Exception {

   private static final long serialVersionUID = 1L;

   private final int statusCode;

   public RestException(int statusCode, String message) {
      super(message);
      this.statusCode = statusCode;
   }

   public int getStatusCode() {
      return statusCode;
   }
}
