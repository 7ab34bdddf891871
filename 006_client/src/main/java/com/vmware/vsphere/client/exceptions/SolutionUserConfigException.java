/*
 * Unchecked exception for solution user configuration errors; each of the four constructors passes
 * its optional message and cause straight to RuntimeException, so callers need not declare it.
 */
package com.vmware.vsphere.client.exceptions;

/**
 * The SolutionUserConfigException exception is thrown on solution user
 * configuration errors.
 */
public class SolutionUserConfigException extends RuntimeException {
   
   private static final long serialVersionUID = 1L;

   public SolutionUserConfigException() {
      super();
   }

   public SolutionUserConfigException(Throwable cause) {
      super(cause);

   }

   public SolutionUserConfigException(String message, Throwable cause) {
      super(message, cause);
   }

   public SolutionUserConfigException(String message) {
      super(message);
   }
}
