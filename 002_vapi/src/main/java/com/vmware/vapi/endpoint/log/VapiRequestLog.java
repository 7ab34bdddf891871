package com.vmware.vapi.endpoint.log;

import java.io.IOException;

import org.eclipse.jetty.server.AbstractNCSARequestLog;
import org.eclipse.jetty.server.RequestLogWriter;

/**
 * Jetty RequestLog that writes the request info to the access logger on
 * TRACE level, so request info logging is disabled by default.
 */
public class VapiRequestLog extends AbstractNCSARequestLog {

    private static final Logger LOGGER = Logger.get(Logger.ACCESS_LOGGER);

    public VapiRequestLog() {
        // write is overridden below, so entries go to the access logger instead of this writer.
        super(new RequestLogWriter());
    }

    @Override
    protected boolean isEnabled() {
        // Always on, so Jetty always builds entries; the TRACE level decides whether they appear.
        return true;
    }

    @Override
    public void write(String requestEntry) throws IOException {
        // The entry is passed as an argument, so MessageFormat quote and brace rules do not apply
        // to it.
        LOGGER.trace("{0}", requestEntry);
    }

}
