package com.vmware.activity.toolkit.simple;

/**
 * Thrown when an activity is not accepted for execution: the executor is shut down or busy, or a hook rejected it.
 * The cause tells why.
 * 
 */
public class RejectedActivityExecutionException extends Exception {

   private static final long serialVersionUID = 1L;

   public RejectedActivityExecutionException(final Throwable cause) {
      super(cause);
   }
}
