package com.vmware.vcenter.common.util;

/**
 * Converts the exceptions of a back end into the runtime exceptions the API reports
 */
public interface ExceptionConverter {

   /**
    * Convert a throwable to a runtime exception
    * @param t Throwable to convert
    * @return RuntimeException to report, usually a vAPI standard error
    */
   RuntimeException convertToRuntimeException(Throwable t);
}
