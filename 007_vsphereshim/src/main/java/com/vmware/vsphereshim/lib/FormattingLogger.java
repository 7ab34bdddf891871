/*
 * Wraps a log4j Logger so that each level, from fatal down to trace, takes a message pattern plus
 * varargs and builds the text only after checking that the level is enabled. Each log method calls
 * its matching is...Enabled check and returns early if that check fails. Otherwise it hands the
 * result of the subclass's format to log4j. failbackFormat gives subclasses a plain concatenation
 * to fall back on when their own formatting fails.
 */
package com.vmware.vsphereshim.lib;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This abstract class wraps the streaming interface provided by the underlying
 * utility. The constructor of this class has the returned logger as parameter.
 * When the log message arrives the implementation of the abstract format
 * try to format the String.
 */
public abstract class FormattingLogger {

	/**
	 * Every level check and every write goes to this log4j logger, which the subclass constructor
	 * supplies once.
	 */
	private final Logger log4jLogger;

	/**
	 * The default constructor of the FormattingLogger helps
	 * the subclasses to set up the matching underlying Logger.
	 * @param logger
	 */
	protected FormattingLogger(Logger logger) {
		this.log4jLogger = logger;
	}

	public boolean isFatalEnabled() {
		return log4jLogger.isEnabledFor(Level.FATAL);
	}

	/**
	 * The level check comes first, so format and any toString calls on args run only when the
	 * message will actually be written; every level below follows the same pattern.
	 */
	public void fatal(String message, Object... args) {
		if (!isFatalEnabled()) {
			return;
		}
		log4jLogger.fatal(format(message, args));
	}

	/**
	 * The overloads that take a Throwable pass it to log4j as the second argument, so its stack
	 * trace is logged with the formatted text.
	 */
	public void fatal(Throwable t, String message, Object... args) {
		if (!isFatalEnabled()) {
			return;
		}
		log4jLogger.fatal(format(message, args), t);
	}

	public boolean isErrorEnabled() {
		return log4jLogger.isEnabledFor(Level.ERROR);
	}

	public void error(String message, Object... args) {
		if (!isErrorEnabled()) {
			return;
		}
		log4jLogger.error(format(message, args));
	}

	public void error(Throwable t, String message, Object... args) {
		if (!isErrorEnabled()) {
			return;
		}
		log4jLogger.error(format(message, args), t);
	}

	public boolean isWarnEnabled() {
		return log4jLogger.isEnabledFor(Level.WARN);
	}

	public void warn(String message, Object... args) {
		if (!isWarnEnabled()) {
			return;
		}
		log4jLogger.warn(format(message, args));
	}

	public void warn(Throwable t, String message, Object... args) {
		if (!isWarnEnabled()) {
			return;
		}
		log4jLogger.warn(format(message, args), t);
	}

	public boolean isInfoEnabled() {
		return log4jLogger.isEnabledFor(Level.INFO);
	}

	public void info(String message, Object... args) {
		if (!isInfoEnabled()) {
			return;
		}
		log4jLogger.info(format(message, args));
	}

	public void info(Throwable t, String message, Object... args) {
		if (!isInfoEnabled()) {
			return;
		}
		log4jLogger.info(format(message, args), t);
	}

	public boolean isDebugEnabled() {
		return log4jLogger.isEnabledFor(Level.DEBUG);
	}

	public void debug(String message, Object... args) {
		if (!isDebugEnabled()) {
			return;
		}
		log4jLogger.debug(format(message, args));
	}

	public void debug(Throwable t, String message, Object... args) {
		if (!isDebugEnabled()) {
			return;
		}
		log4jLogger.debug(format(message, args), t);
	}

	public boolean isTraceEnabled() {
		return log4jLogger.isEnabledFor(Level.TRACE);
	}

	public void trace(String message, Object... args) {
		if (!isTraceEnabled()) {
			return;
		}
		log4jLogger.trace(format(message, args));
	}

	public void trace(Throwable t, String message, Object... args) {
		if (!isTraceEnabled()) {
			return;
		}
		log4jLogger.trace(format(message, args), t);
	}

	/**
	 * Subclasses turn the pattern and args into the final text; the log methods call this only
	 * after their level check passes.
	 */
	protected abstract String format(String message, Object... args);

	/**
	 * Builds readable text without interpreting the pattern; for example, pattern "a {0}" with
	 * args "x" and 5 gives "Formatting the message to log has failed. Message to format: a {0}.
	 * Args="x", "5", ".
	 */
	protected String failbackFormat(String message, Object... args) {
		StringBuilder builder = new StringBuilder();
		builder.append(
				"Formatting the message to log has failed. Message to format: ");
		builder.append(message);
		builder.append(". Args=");
		// Each argument is quoted and followed by a comma and a space, so the text ends with that
		// separator; with no args it ends right after "Args=".
		for (int i = 0; i < args.length; i++) {
			builder.append("\"");
			builder.append(args[i]);
			builder.append("\", ");
		}
		return builder.toString();
	}

}
