/*
 * Reports the health of a shared asynchronous HTTP client that is read from an AtomicReference on
 * every poll. A holder that is still empty counts as GREEN, a client that is not running yields
 * RED with a fixed message key, and a running client yields GREEN. The holder and the status
 * factory must both be injected.
 */
package com.vmware.vapi.endpoint.health.impl;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;
import com.vmware.vapi.endpoint.health.HealthStatusProvider;
import com.vmware.vapi.endpoint.health.StatusInfoFactory;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.binding.cis.cm.monitor.HealthStatus;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.springframework.beans.factory.InitializingBean;

public class VapiHttpClientHealthStatusPovider implements HealthStatusProvider, InitializingBean {
    private static final Logger LOGGER = Logger.get(VapiHttpClientHealthStatusPovider.class);
    /**
     * The holder itself must be set, as afterPropertiesSet enforces, but the reference inside it
     * may still be null.
     */
    private AtomicReference<CloseableHttpAsyncClient> clientHolder;
    private StatusInfoFactory statusFactory;

    public VapiHttpClientHealthStatusPovider() {
    }

    @Override
    public StatusInfo getHealthStatus() {
        CloseableHttpAsyncClient client = clientHolder.get();
        // No client yet is treated as healthy: after the debug log, control falls through to the
        // shared GREEN return.
        if (client == null) {
            LOGGER.debug("http client not yet set. Returning {0} status", HealthStatus.Code.GREEN);
        } else if (!client.isRunning()) {
            LOGGER.error("Http client is not running.");
            // A new RED status is built on every poll while the client is down, so the factory
            // logs it each time.
            return statusFactory.createStatusInfo(HealthStatus.Code.RED,
                    "com.vmware.vapi.endpoint.httpClientClosedError");
        }
        // Reached both when no client is set and when the client is running.
        return StatusInfoFactory.STATUS_GREEN;
    }

    public void setHttpClientHolder(AtomicReference<CloseableHttpAsyncClient> clientHolder) {
        this.clientHolder = clientHolder;
    }

    public void setStatusInfoFactory(StatusInfoFactory statusFactory) {
        this.statusFactory = statusFactory;
    }

    /**
     * Fails if any declared field was left unset.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        for (Field f : getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
