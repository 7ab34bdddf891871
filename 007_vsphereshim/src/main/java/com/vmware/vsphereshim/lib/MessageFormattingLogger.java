package com.vmware.vsphereshim.lib;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Integrates the MessageFormat feature of java API with the log4j logger.
 */
public class MessageFormattingLogger extends FormattingLogger {

	/**
	 * Constructor with loggger param. This logger will be wrapped by
	 * the current instance.
	 * @param logger
	 */
	public MessageFormattingLogger(Logger logger) {
		super(logger);
	}

	/**
	 * Get a new logger instance.
	 * @param clazz the class that will be logged by the new logger instance.
	 * @return
	 */
	public static MessageFormattingLogger get(Class<?> clazz) {
		return new MessageFormattingLogger(Logger.getLogger(clazz.getName()));
	}

	/**
	 * @param name the full name of the class that will be logged by the new
	 * logger instance.
	 * @return
	 */
	public static MessageFormattingLogger get(String name) {
		return new MessageFormattingLogger(Logger.getLogger(name));
	}

	@Override
	protected String format(String message, Object... args) {
		String ourMessage;
		try {
			ourMessage = MessageFormat.format(message, args);
		} catch (IllegalArgumentException e) {
			// If the message formatting has failed we will simply
			// concatenate the arguments.
			ourMessage = this.failbackFormat(message, args);
		}
		return ourMessage;
	}

}
