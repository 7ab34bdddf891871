/*
 * Ties the configuration lifecycle to the collected health status. When a configuration pass
 * starts, non-persistent statuses are dropped. When it finishes, the cached health is recomputed
 * from whatever was reported in between. Between start and finish, readers keep seeing the
 * previous result.
 */
package com.vmware.vapi.endpoint.health;

import com.vmware.vapi.endpoint.health.impl.CollectedHealthStatusProviderImpl;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.ConfigurationEventListener;

import java.lang.reflect.Field;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

public class HealthConfigurationEventListener implements ConfigurationEventListener, InitializingBean {
    private static final Logger LOGGER = Logger.get(HealthConfigurationEventListener.class);
    private CollectedHealthStatusProviderImpl healthProvider;

    public HealthConfigurationEventListener() {
    }

    @Override
    public void onConfigurationStarted() {
        LOGGER.trace("configurationStarted");
        // Only empties the collector; the provider's cached health is left as it was until
        // onConfigurationFinished.
        healthProvider.clear();
    }

    @Override
    public void onConfigurationFinished() {
        LOGGER.trace("configurationFinished");
        // Recomputes and publishes the health from the statuses gathered since the last clear.
        healthProvider.refresh();
    }

    public void setHealthStatusProvider(CollectedHealthStatusProviderImpl statusProvider) {
        this.healthProvider = statusProvider;
    }

    /**
     * Fails if any declared field was left unset.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // A missing health provider fails startup here rather than on the first configuration
        // event.
        for (Field f : getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
