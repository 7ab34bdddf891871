/*
 * Serves the endpoint's overall health as a Callable. Each call polls every injected provider and
 * merges their answers through the calculator into a single StatusInfo. Nothing is cached here, so
 * every call reflects the providers' current answers. The provider list must be injected before
 * use, and afterPropertiesSet enforces that.
 */
package com.vmware.vapi.endpoint.health;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;
import com.vmware.vapi.endpoint.log.Logger;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.InitializingBean;

public class EndpointHealthStatusAggregator implements Callable<StatusInfo>, InitializingBean {
    private static final Logger LOGGER = Logger.get(EndpointHealthStatusAggregator.class);
    private HealthStatusCalculator calculator = new HealthStatusCalculator();
    private List<HealthStatusProvider> providers;

    public EndpointHealthStatusAggregator() {
    }

    @Override
    public StatusInfo call() {
        // Queries each provider anew on every call; an unset provider list would fail here with a
        // NullPointerException.
        StatusInfo health = calculator.calculateStatusFromProviders(providers);
        LOGGER.debug("Returning Endpoint''s health, health {0}", health._statusCode);
        return health;
    }

    public void setHealthStatusProviders(List<HealthStatusProvider> statusProviders) {
        this.providers = statusProviders;
    }

    /**
     * Protected so that subclasses or same-package code can swap in another calculator.
     */
    protected void setCalculator(HealthStatusCalculator calculator) {
        this.calculator = calculator;
    }

    /**
     * Fails if any declared field was left unset.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Also checks the static LOGGER and the default calculator, so in practice only a missing
        // provider list makes this fail, with a NullPointerException naming the field.
        for (Field f : getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }


}
