/*
 * Checks the provider endpoints registered for services and accepts only plain http URLs. It keeps
 * the latest rejected endpoint per service id until a valid endpoint for that id arrives. validate
 * is called for each registration and adds to or prunes the shared invalid map. reportHealth then
 * turns whatever entries remain into yellow health entries, unless configuration says to skip
 * them.
 */
package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulate the behavior of the validator of the provider endpoint URLs.
 * The validator is expected to remember and provide reports on invalid
 * endpoints.
 */
class ProviderEndpointValidator {

    private static final Logger         LOGGER = Logger.get(ProviderEndpointValidator.class);

    /**
     * Keyed by service id, so it holds only the last rejected endpoint per id; a later invalid
     * endpoint for the same id replaces the earlier one.
     */
    private Map<String, Endpoint>       invalidServices;
    private HealthStatusCollector       healthCollector;
    private PropertiesConfigurationHelper propsHelper;

    public ProviderEndpointValidator(HealthStatusCollector healthCollector,
            PropertiesConfigurationHelper propsHelper) {
        this.invalidServices = new HashMap<>();
        this.healthCollector = healthCollector;
        this.propsHelper = propsHelper;
    }

    /**
     * Returns true only for an http URL and then drops any earlier rejected endpoint of the same
     * service; otherwise it records the endpoint and returns false.
     */
    boolean validate(String serviceId, Endpoint ep) {
        if (this.isHttpUrl(ep)) {
            Endpoint oldInvalid = invalidServices.remove(serviceId);
            if (oldInvalid != null) {
                LOGGER.warn("Overriding invalid endpoint {0} with the valid {1} for service {2}", oldInvalid.getUrl(), ep.getUrl(),  serviceId);
            }
            return true;
        } else {
            LOGGER.warn("Found non-http endpoint for service {0}", serviceId);
            this.invalidServices.put(serviceId, ep);
            return false;
        }
    }

    void reportHealth() {
        if (this.propsHelper.getSkipRedHealthForInvalidProvider()) {
            return; //do nothing.
        }
        this.invalidServices.forEach((id, ep) -> {
            String type = "";
            // An endpoint without a type is still reported, with an empty type string.
            if (ep.getEndpointType() != null) {
                type = ep.getEndpointType().getType();
            }
            this.healthCollector.yellow("com.vmware.vapi.endpoint.invalidServiceRegistration", id, type , ep.getUrl());
        });
    }

    boolean isHttpUrl(Endpoint ep) {
        URI url = ep.getUrl();
        if (url == null) {
            return false;
        }
        String scheme = url.getScheme();
        return "http".equals(scheme);
    }
}
