/*
 * Builds the set of API services the endpoint exposes by walking the service endpoints found
 * through the lookup-service wrapper, then registers that set as the singleton bean "apiServices"
 * in a state context. createApiServices takes the protocol preferences, the wrapper, a validator
 * and search criteria from the context. prepareApiServices then feeds every endpoint, one protocol
 * at a time, to a processor that filters endpoints, checks that URLs are unique and keeps one
 * service per service ID, favouring the preferred protocol. A failure in buildInitial is fatal,
 * while rebuild falls back to the active set and reports whether the set changed.
 */
package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.endpoint.ProviderConnection;
import com.vmware.vapi.endpoint.api.ApiConnection;
import com.vmware.vapi.endpoint.api.ApiService;
import com.vmware.vapi.endpoint.cis.ls.CompositeLsSearchCriteria;
import com.vmware.vapi.endpoint.cis.ls.LookupServiceClientWrapper;
import com.vmware.vapi.endpoint.cis.provider.ProviderConnectionEndpointSearchCriteria;
import com.vmware.vapi.endpoint.cis.provider.ProviderConnectionServiceSearchCriteria;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.StateBuilder;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;

public class ApiConnectionsStateBuilder implements StateBuilder {
    private static final Logger LOGGER = Logger
            .get(ApiConnectionsStateBuilder.class);

    /**
     * Receives health reports: orange when the initial load fails, and yellow when a rebuild fails
     * or a duplicate URL is found. It is also handed to every validator, so it must be set before
     * any build.
     */
    private HealthStatusCollector collector;

    @Override
    public void buildInitial(GenericApplicationContext context)
            throws InterruptedException, ConfigurationException {
        LOGGER.debug("buildInitial()");

        try {
            final Set<ApiService> apiSvcs = createApiServices(context);

            // register dynamic beans
            final ConfigurableListableBeanFactory beans = context
                    .getBeanFactory();
            // Registering under the name "apiServices" lets other beans of the state context use
            // the set, and rebuild later reads it back from the active factory under the same
            // name.
            beans.registerSingleton("apiServices", apiSvcs);
        } catch (ConfigurationException ex) {
            LOGGER.error(ex,
                    "Critical ERROR reading API connections from LS. "
                            + "API endpoint will not expose any product APIs.");
            // Reports orange and rethrows, so no "apiServices" bean is registered and the initial
            // build fails.
            collector.orange(Constants.FAILED_LOAD_API_CONNECTIONS);
            throw ex;
        }
    }

    @Override
    public StateBuilder.RebuildResult rebuild(BeanFactory active,
            GenericApplicationContext context)
                    throws ConfigurationException, InterruptedException {

        // Read before the new build starts, because both the fallback and the equality check below
        // need the set that is currently in use.
        final Set<ApiService> activeSvcs = active.getBean("apiServices",
                Set.class);
        LOGGER.debug("rebuild()");
        final ConfigurableListableBeanFactory beans = context
                .getBeanFactory();
        final Set<ApiService> apiServices;
        try {
            apiServices = createApiServices(context);
        } catch (Exception e) { // if anything was wrong return old cached list
            LOGGER.error(e,
                    "Failed to load connections - the cached one will be used.");
            // The new context still needs an "apiServices" bean, so the old set is registered
            // again. Any exception lands here, not only configuration errors.
            beans.registerSingleton("apiServices", activeSvcs);
            collector.yellow(Constants.FAILED_LOAD_API_CONNECTIONS);
            // no changes
            return RebuildResult.NONE;
        }
        // Set equality compares elements with ApiService.equals and ignores order. When nothing
        // changed, the active instance is kept and NONE is returned.
        if (activeSvcs.equals(apiServices)) {
            LOGGER.debug("Api Connections from LS not changed.");
            // reuse the active set
            beans.registerSingleton("apiServices", activeSvcs);
            return RebuildResult.NONE;
        } else {
            LOGGER.debug("Api Connections from LS changed.");
            beans.registerSingleton("apiServices", apiServices);
            return RebuildResult.CHANGED;
        }
    }

    protected Set<ApiService> createApiServices(
            GenericApplicationContext context) throws ConfigurationException {
        PropertiesConfigurationHelper props = getPropsHelper(context);
        final String[] protocols = props.getVapiProtocolPreference();

        final LookupServiceClientWrapper lsWrapper = context
                .getBean("lsWrapper", LookupServiceClientWrapper.class);
        final ApiConnectionsLsUtil apiConnsUtil = getApiConnectionsLsUtil(
                context);
        final ProviderEndpointValidator validator = createValidator(context);
        final CompositeLsSearchCriteria criteria = createSearchCriteria(
                context);

        final Set<ApiService> apiSvcs = prepareApiServices(protocols, lsWrapper,
                apiConnsUtil, validator, criteria);

        // Called only after every endpoint has passed through the processor, so the validator
        // reports on the whole pass.
        validator.reportHealth();
        return apiSvcs;
    }

    public void setCollector(HealthStatusCollector collector) {
        this.collector = collector;
    }

    Set<ApiService> prepareApiServices(final String[] protocols,
            final LookupServiceClientWrapper lsWrapper,
            final ApiConnectionsLsUtil apiConnsUtil,
            final ProviderEndpointValidator validator,
            final CompositeLsSearchCriteria criteria)
                    throws ConfigurationException {
        // Keyed by service ID, so each service ID ends up with at most one ApiService.
        final HashMap<String, ApiService> result = new HashMap<String, ApiService>();
        final LookupServiceClientWrapper.EndpointProcessor processor = createProcessor(
                protocols, result, apiConnsUtil, validator);

        // Protocols are processed in preference order through one shared processor, so its URL map
        // and this result map span all protocols. An empty preference list yields an empty set.
        for (final String protocol : protocols) {
            lsWrapper.processSvcEndpoints(protocol, criteria, processor);
        }

        return new HashSet<ApiService>(result.values());
    }

    @Override
    public String name() {
        return "cis-api-connections-builder";
    }

    /**
     * A null connection, or a protocol missing from the preferences, ranks 0, below every listed
     * protocol.
     */
    private int getPriority(ApiService service, Map<String, Integer> priorities) {
        final ApiConnection connection = service.getConnection();
        if (null != connection) {
            String protocol = connection.getProtocol();
            if (priorities.containsKey(protocol)) {
                return priorities.get(protocol);
            }
        }

        return 0;
    }

    /**
     * Both criteria come from the "providerConnections" bean, and the endpoint criteria also
     * receives the service criteria object.
     */
    private CompositeLsSearchCriteria createSearchCriteria(
            GenericApplicationContext context) {
        @SuppressWarnings("unchecked")
        Collection<ProviderConnection> connections = (Collection<ProviderConnection>) context
                .getBean("providerConnections", Collection.class);
        CompositeLsSearchCriteria criteria = new CompositeLsSearchCriteria();

        ProviderConnectionServiceSearchCriteria svcCriteria = new ProviderConnectionServiceSearchCriteria();
        criteria.setSvcCriteria(svcCriteria);

        ProviderConnectionEndpointSearchCriteria epCriteria = new ProviderConnectionEndpointSearchCriteria(
                connections, svcCriteria);
        criteria.setSvcEndpointCriteria(epCriteria);

        return criteria;
    }

    private LookupServiceClientWrapper.EndpointProcessor createProcessor(
            final String[] protocolPreferences,
            final HashMap<String, ApiService> result,
            final ApiConnectionsLsUtil apiConnsUtil,
            final ProviderEndpointValidator validator) {
        final Map<String, Integer> priorities = getProtocolPreferences(
                protocolPreferences);
        // Map for checking url uniqueness.
        final Map<String, ApiService> urlToSvcMap = new HashMap<>();
        // The processor keeps state between calls. Its URL map and the result map grow as
        // endpoints arrive, and each prepareApiServices call makes a new processor.
        return new LookupServiceClientWrapper.EndpointProcessor() {

            @Override
            public void process(final ServiceRegistration.Info svc,
                    final ServiceRegistration.Endpoint ep) {

                LOGGER.trace("Processing endpoint {0} ",
                        apiConnsUtil.endpointToString(svc, ep));

                // Filters run in this order: the endpoint service's own API endpoint, then
                // reserved types, then validation. An endpoint dropped here never reaches the URL
                // or priority checks.
                if (apiConnsUtil.isApiEndpoint(ep)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Skipping ApiEndpoint connection {0} "
                                + "as it looks like VAPI Endpoint service",
                                apiConnsUtil.endpointToString(svc, ep));
                    }
                    return;
                }

                if (apiConnsUtil.isReservedVapiEndpoint(ep)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Skipping endpoint with reserved type {0}",
                                apiConnsUtil.endpointToString(svc, ep));
                    }
                    return;
                }

                if (!validator.validate(svc.getServiceId(), ep)) {
                    // Stays empty when the endpoint has no type, so the warning can still be
                    // logged.
                    String epType = "";
                    if (ep.getEndpointType() != null) {
                        epType = ep.getEndpointType().getType();
                    }
                    LOGGER.warn("Skipping invalid endpoint with URL {0},"
                            + " type {1}, service {2}.", ep.getUrl(), epType,
                            svc.getServiceId());
                    return;
                }

                final ApiService newSvc = apiConnsUtil.createApiService(svc,
                        ep);
                String serviceId = newSvc.getServiceId();

                // Check url uniqueness.
                if (newSvc.getConnection() != null
                        && newSvc.getConnection().getUrl() != null) {
                    String svcUrl = newSvc.getConnection().getUrl();
                    // The first endpoint seen for a URL wins. A later one with the same URL is
                    // dropped with a yellow report, even if it has a preferred protocol, because
                    // this check runs before the priority comparison.
                    if (urlToSvcMap.containsKey(svcUrl)) {
                        LOGGER.warn("Duplicate service URLs detected for URL {0}"
                                + " and serviceIds {1} and {2}."
                                + " Service {1} will not be registered.", svcUrl,
                                newSvc.getServiceId(),
                                urlToSvcMap.get(svcUrl).getServiceId());
                        collector.yellow(
                                "com.vmware.vapi.endpoint.duplicateServiceRegistrationFound",
                                svcUrl);
                        return;
                    }
                    // Only connections that carry a URL take part in the uniqueness check.
                    urlToSvcMap.put(svcUrl, newSvc);
                }

                final ApiService incumbentSvc = result.get(serviceId);

                if (null != incumbentSvc) {
                    final int newSvcPriority = getPriority(newSvc, priorities);
                    final int incumbentSvcPriority = getPriority(incumbentSvc,
                            priorities);

                    // Example with preferences [p1, p2]: p1 ranks 2 and p2 ranks 1. An incumbent
                    // on p2 is replaced by a new service on p1 (2 > 1). On a tie the incumbent
                    // stays and only an info message is logged.
                    if (newSvcPriority == incumbentSvcPriority) {
                        LOGGER.info("Cannot resolve protocol priorities between"
                                + " the following services. Will use the first one."
                                + " \n\tFirst: {0} \n\tSecond: {1}", incumbentSvc,
                                newSvc);
                    }

                    if (newSvcPriority > incumbentSvcPriority) {
                        LOGGER.trace("Using {0} as it has higher priority"
                                + " protocol than {1}", newSvc, incumbentSvc);
                        result.put(serviceId, newSvc);
                    }
                } else {
                    LOGGER.trace("Using service {0} ", newSvc, incumbentSvc);
                    result.put(serviceId, newSvc);
                }
            }
        };
    }

    /**
     * Ranks protocols by position: the first gets the array length and each one after it gets one
     * less, so three protocols rank 3, 2 and 1, all above the 0 given to unlisted ones. A protocol
     * listed twice keeps its later, lower rank.
     */
    private Map<String, Integer> getProtocolPreferences(String[] protocols) {
        int priority = protocols.length;
        final int initialCapacity = priority + priority >> 1;

        final Map<String, Integer> priorities = new HashMap<String, Integer>(
                initialCapacity);

        for (final String protocol : protocols) {
            priorities.put(protocol, priority);
            priority--;
        }
        return priorities;
    }

    private ApiConnectionsLsUtil getApiConnectionsLsUtil(
            final BeanFactory context) {
        return context.getBean("apiConnectionsLsUtil",
                ApiConnectionsLsUtil.class);
    }

    PropertiesConfigurationHelper getPropsHelper(final BeanFactory context) {
        return context.getBean("propertiesHelper",
                PropertiesConfigurationHelper.class);
    }

    ProviderEndpointValidator createValidator(
            GenericApplicationContext context) {
        // A new validator is created for each build, and it shares this builder's collector.
        return new ProviderEndpointValidator(collector, getPropsHelper(context));
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Checks every field declared in this class, the static logger included. It fails with a
        // NullPointerException named after the first null field, so collector must be set before
        // this runs.
        for (Field f : this.getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
