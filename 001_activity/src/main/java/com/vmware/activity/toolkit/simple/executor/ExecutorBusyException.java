package com.vmware.activity.toolkit.simple.executor;

/**
 * Cause of a rejection when the scheduler already holds its limit of activities.
 * 
 */
public class ExecutorBusyException extends Exception {

   private static final long serialVersionUID = 1L;

   public ExecutorBusyException() {
      super("Too many activities");
   }
}
