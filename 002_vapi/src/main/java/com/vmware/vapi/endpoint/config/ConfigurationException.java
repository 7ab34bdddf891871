/*
 * Checked, so callers must catch or declare it. The constructors mirror those of Exception and
 * keep message and cause as given.
 */
package com.vmware.vapi.endpoint.config;

/**
 * Checked exception for an invalid or unusable configuration.
 */
public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigurationException() {
        super();
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
