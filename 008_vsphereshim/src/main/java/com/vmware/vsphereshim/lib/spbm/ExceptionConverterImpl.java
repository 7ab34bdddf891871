/*
 * Forwards each throwable to ExceptionHandler.convertToRuntimeException and returns its result as
 * the shared ExceptionConverter contract.
 */
package com.vmware.vsphereshim.lib.spbm;

import com.vmware.vcenter.common.util.ExceptionConverter;

public class ExceptionConverterImpl implements ExceptionConverter {

   @Override
   public RuntimeException convertToRuntimeException(Throwable t) {
      return ExceptionHandler.convertToRuntimeException(t);
   }

}
