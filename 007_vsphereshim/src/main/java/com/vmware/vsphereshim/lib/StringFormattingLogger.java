package com.vmware.vsphereshim.lib;

import org.apache.log4j.Logger;

/**
 * Same as MessageFormattingLogger with the difference that the implemented
 * format function calls String.format.
 */
public class StringFormattingLogger extends FormattingLogger {
	/**
	 * Constructor with loggger param. This logger will be wrapped by the
	 * current instance.
	 * @param logger
	 */
	public StringFormattingLogger(Logger logger) {
		super(logger);
	}

	/**
	 * @param clazz
	 *            the class that will be logged by the new logger instance.
	 * @return
	 */
	public static StringFormattingLogger get(Class<?> clazz) {
		return new StringFormattingLogger(Logger.getLogger(clazz.getName()));
	}

	/**
	 * @param name
	 *            the full name of the class that will be logged by the new
	 *            logger instance.
	 * @return
	 */
	public static StringFormattingLogger get(String name) {
		return new StringFormattingLogger(Logger.getLogger(name));
	}

	@Override
	protected String format(String message, Object... args) {
		String ourMessage;
		try {
			ourMessage = String.format(message, args);
		} catch (IllegalArgumentException e) {
			ourMessage = failbackFormat(message, args);
		}
		return ourMessage;
	}
}
