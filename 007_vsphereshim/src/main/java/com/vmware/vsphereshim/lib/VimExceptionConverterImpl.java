package com.vmware.vsphereshim.lib;

import com.vmware.vcenter.common.util.ExceptionConverter;

/**
 * Implements the ExceptionConverter interface to convert VMODL
 * exceptions into RuntimeExceptions.
 */
public class VimExceptionConverterImpl implements ExceptionConverter {

	@Override
	public RuntimeException convertToRuntimeException(Throwable t) {
		return VimExceptionHandler.convertToRuntimeException(t);
	}

}
