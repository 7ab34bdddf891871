package com.vmware.vapi.endpoint.log;

import java.text.MessageFormat;

import org.slf4j.LoggerFactory;

/**
 * A simple wrapper class to allow conditional logging without using Slf4j
 * loggings arguments. This would allow faster logging if no level of a
 * specified type is enabled.
 */
public class Logger {

    /**
     * Logger name used by VapiRequestLog for access entries.
     */
    public static final String ACCESS_LOGGER = "com.vmware.vapi.AccessLog";
    private final org.slf4j.Logger logger;

    private Logger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    /**
     * Create new logger for class.
     *
     * @param clazz
     *      Class that will be determine logger.
     * @return
     *      Logger instance.
     */
    public static Logger get(final Class<?> clazz) {
        // Creates a new wrapper on every call, so callers keep one in a static field.
        return new Logger(LoggerFactory.getLogger(clazz.getName()));
    }

    /**
     * Create new logger for a full name.
     *
     * @param fullName
     *      Full logger name.
     * @return
     *      Logger instance.
     */
    public static Logger get(final String fullName) {
        return new Logger(LoggerFactory.getLogger(fullName));
    }

    /**
     * Is error logging enabled.
     */
    public boolean isErrorEnabled() {
        return this.logger.isErrorEnabled();
    }

    /**
     * Print an error message to the log.
     *
     * @param message
     *      Message pattern in {@link MessageFormat} syntax
     * @param args
     *      Parameters to log. Any occurrence of {0}, {1}, ... in 'message' will be replaced by these parameters
     */
    public void error(String message, Object... args) {
        // The level is checked first so that arguments are not formatted when the level is off.
        if (isErrorEnabled()) {
            this.logger.error(format(message, args));
        }
    }

    /**
     * Print an error message and exception to the log.
     *
     * @param t
     *      The exception to log, including its stack trace.
     * @param message
     *      Message pattern in {@link MessageFormat} syntax
     * @param args
     *      Parameters to log. Any occurrence of {0}, {1}, ... in 'message' will be replaced by these parameters
     */
    public void error(Throwable t, String message, Object... args) {
        if (isErrorEnabled()) {
            this.logger.error(format(message, args), t);
        }
    }

    /**
     * Is warning logging enabled.
     */
    public boolean isWarnEnabled() {
        return this.logger.isWarnEnabled();
    }

    /**
     * Print an warning message to the log.
     *
     * @param message
     *      Message pattern in {@link MessageFormat} syntax
     * @param args
     *      Parameters to log. Any occurrence of {0}, {1}, ... in 'message' will be replaced by these parameters
     */
    public void warn(String message, Object... args) {
        if (isWarnEnabled()) {
            this.logger.warn(format(message, args));
        }
    }

    /**
     * Print a warning message and exception to the log.
     *
     * @param t
     *      The exception to log, including its stack trace.
     * @param message
     *      Message pattern in {@link MessageFormat} syntax
     * @param args
     *      Parameters to log. Any occurrence of {0}, {1}, ... in 'message' will be replaced by these parameters
     */
    public void warn(Throwable t, String message, Object... args) {
        if (isWarnEnabled()) {
            this.logger.warn(format(message, args), t);
        }
    }

    /**
     * Is info logging enabled.
     */
    public boolean isInfoEnabled() {
        return this.logger.isInfoEnabled();
    }

    /**
     * Print an info message to the log.
     *
     * @param message
     *      Message pattern in {@link MessageFormat} syntax
     * @param args
     *      Parameters to log. Any occurrence of {0}, {1}, ... in 'message' will be replaced by these parameters
     */
    public void info(String message, Object... args) {
        if (isInfoEnabled()) {
            this.logger.info(format(message, args));
        }
    }

    /**
     * Print an info message and exception to the log.
     *
     * @param t
     *      The exception to log, including its stack trace.
     * @param message
     *      Message pattern in {@link MessageFormat} syntax
     * @param args
     *      Parameters to log. Any occurrence of {0}, {1}, ... in 'message' will be replaced by these parameters
     */
    public void info(Throwable t, String message, Object... args) {
        if (isInfoEnabled()) {
            this.logger.info(format(message, args), t);
        }
    }

    /**
     * Is debug logging enabled.
     */
    public boolean isDebugEnabled() {
        return this.logger.isDebugEnabled();
    }

    /**
     * Print a debug message to the log.
     *
     * @param message
     *      Message pattern in {@link MessageFormat} syntax
     * @param args
     *      Parameters to log. Any occurrence of {0}, {1}, ... in 'message' will be replaced by these parameters
     */
    public void debug(String message, Object... args) {
        if (isDebugEnabled()) {
            this.logger.debug(format(message, args));
        }
    }

    /**
     * Print a debug message and exception to the log.
     *
     * @param t
     *      The exception to log, including its stack trace.
     * @param message
     *      Message pattern in {@link MessageFormat} syntax
     * @param args
     *      Parameters to log. Any occurrence of {0}, {1}, ... in 'message' will be replaced by these parameters
     */
    public void debug(Throwable t, String message, Object... args) {
        if (isDebugEnabled()) {
            this.logger.debug(format(message, args), t);
        }
    }

    /**
     * Is trace logging enabled.
     */
    public boolean isTraceEnabled() {
        return this.logger.isTraceEnabled();
    }

    /**
     * Print a trace message to the log.
     *
     * @param message
     *      Message pattern in {@link MessageFormat} syntax
     * @param args
     *      Parameters to log. Any occurrence of {0}, {1}, ... in 'message' will be replaced by these parameters
     */
    public void trace(String message, Object... args) {
        if (isTraceEnabled()) {
            this.logger.trace(format(message, args));
        }
    }

    /**
     * Print a trace message and exception to the log.
     *
     * @param t
     *      The exception to log, including its stack trace.
     * @param message
     *      Message pattern in {@link MessageFormat} syntax
     * @param args
     *      Parameters to log. Any occurrence of {0}, {1}, ... in 'message' will be replaced by these parameters
     */
    public void trace(Throwable t, String message, Object... args) {
        if (isTraceEnabled()) {
            this.logger.trace(format(message, args), t);
        }
    }

    private String format(String message, Object... args) {
        try {
            // MessageFormat rules apply: single quotes escape text and are dropped, and numbers
            // are formatted for the locale. For example, format("{0} bytes", 1500) yields "1,500
            // bytes" in an English locale.
            return MessageFormat.format(message, args);
        } catch (IllegalArgumentException e) {
            // A malformed pattern, such as an unmatched brace, does not throw from a log call; the
            // raw pattern and its arguments are logged instead.
            return failbackFormat(message, args);
        }
    }

    private String failbackFormat(String message, Object... args) {
        StringBuilder builder = new StringBuilder();
        builder.append("Formatting the message to log has failed. Message to format: ");
        builder.append(message);
        builder.append(". Args=");
        // Each argument is quoted and followed by ", " (the last one included). A null argument
        // prints as "null".
        for (int i = 0; i < args.length; i++) {
            builder.append("\"");
            builder.append(args[i]);
            builder.append("\", ");
        }

        return builder.toString();
    }
}
