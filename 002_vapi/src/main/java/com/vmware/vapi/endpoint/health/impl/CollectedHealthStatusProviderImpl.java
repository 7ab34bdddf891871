/*
 * Keeps a cached health status computed from a collector's reported statuses. Readers get the
 * cached value without recomputation. refresh recomputes and replaces it, while clear only drops
 * non-persistent statuses in the collector. Until the first refresh the cached value is the shared
 * GREEN status.
 */
package com.vmware.vapi.endpoint.health.impl;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;
import com.vmware.vapi.endpoint.health.HealthStatusCalculator;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.health.HealthStatusProvider;
import com.vmware.vapi.endpoint.health.StatusInfoFactory;
import com.vmware.vapi.endpoint.log.Logger;

import java.lang.reflect.Field;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

public class CollectedHealthStatusProviderImpl implements HealthStatusProvider, InitializingBean {
    private static final Logger LOGGER = Logger.get(CollectedHealthStatusProviderImpl.class);
    /**
     * Volatile so that a value published by refresh on one thread is seen by getHealthStatus on
     * others.
     */
    private volatile StatusInfo lastCalculatedHealth;
    private HealthStatusCalculator calculator;
    private HealthStatusCollector healthStatusCollector;

    public CollectedHealthStatusProviderImpl() {
        lastCalculatedHealth = StatusInfoFactory.STATUS_GREEN;
        // Defaulted here so that afterPropertiesSet effectively requires only the collector to be
        // injected.
        calculator = new HealthStatusCalculator();
    }

    @Override
    public StatusInfo getHealthStatus() {
        return lastCalculatedHealth;
    }

    public void refresh() {
        // Works on the collector's snapshot of statuses and replaces the cached value with a
        // single write.
        lastCalculatedHealth = calculator.calculateStatus(healthStatusCollector.getStatuses());
        LOGGER.info("Computed health status is {0}.", lastCalculatedHealth._statusCode);
    }

    public void clear() {
        // Leaves lastCalculatedHealth untouched, so readers see the old value until the next
        // refresh.
        healthStatusCollector.clearNonPersistentStatuses();
    }

    public void setHealthStatusCollector(HealthStatusCollector healthStatusCollector) {
        this.healthStatusCollector = healthStatusCollector;
    }

    protected void setCalculator(HealthStatusCalculator calculator) {
        this.calculator = calculator;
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
