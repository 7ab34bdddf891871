package com.vmware.vapi.endpoint.http;

import com.vmware.vapi.endpoint.common.ServletServiceFactory;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.FatalConfigurationException;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.StateBuilder;
import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.Filter;
import com.vmware.vim.vmomi.server.http.Server;
import com.vmware.vim.vmomi.server.http.Service;
import com.vmware.vim.vmomi.server.http.impl.FilterImpl;
import com.vmware.vim.vmomi.server.http.impl.HttpEndpoint;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Base class for HTTP servers builders
 *
 */
public abstract class BaseServerBuilder implements StateBuilder {
    private final static Logger LOGGER = Logger.get(BaseServerBuilder.class);
    private final Map<HttpEndpointSettings, Server> runningInstances = new ConcurrentHashMap<>();
    private Map<HttpService.Type, ServletServiceFactory> servletFactories;

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext)
            throws ConfigurationException {

        // Creation of server endpoints is not all-or-nothing. It is possible,
        // for example, that only half the server instances could be created.
        if (!this.runningInstances.isEmpty()) {
            // Server instances are built only once.
            LOGGER.info("Server instances already started. Do nothing.");
            return;
        }
        // Extract all configs for HTTP Endpoints
        @SuppressWarnings("unchecked")
        Map<String, HttpEndpointSettings> httpEndpoints = stateBeansContext.getBean(
                "httpSettings", Map.class);

        // An empty settings map cannot start anything, so it is treated as fatal rather than as a
        // no-op.
        if (httpEndpoints.isEmpty()) {
            throw new FatalConfigurationException(
                "HTTP settings not found. Not enough information to start Server.");
        }

        Map<HttpEndpointSettings, Server> started = new HashMap<>(httpEndpoints.size());
        for (Map.Entry<String, HttpEndpointSettings> endpointPair : httpEndpoints.entrySet()) {
            HttpEndpointSettings e = endpointPair.getValue();
            String endpointLogMessageSuffix = String.format("endpoint with name '%s' on address(es): %s with port: %s",
                    endpointPair.getKey(), e.getHost(), e.getPort());
            LOGGER.info("Creating {0}", endpointLogMessageSuffix);
            Server server;
            try {
                server = createServer(e, endpointPair.getKey(), stateBeansContext);
                LOGGER.info("Starting {0}", endpointLogMessageSuffix);
                startServer(e, server);
                LOGGER.info("Started {0}.", endpointLogMessageSuffix);
            } catch (Exception t) {
                LOGGER.error(t, "Failed to start {0}.", endpointLogMessageSuffix);
                // Stops at the first failure; later endpoints are neither created nor started.
                break;
            }
            started.put(e, server);
        }
        // A break leaves started short of the configured count, so every server already started is
        // stopped before the fatal error is raised.
        if (started.size() != httpEndpoints.size()) {
            LOGGER.error("Failed to start all http endpoints, shutting down started servers ...");
            // Some servers failed to start,
            // stop all servers that have been started successfully.
            stop(started);
            throw new FatalConfigurationException(
                    "Failed to start all http endpoints.");
        }
        // Filled only after every endpoint has started. A failed attempt leaves the map empty, so
        // the check above lets a later call try again.
        this.runningInstances.putAll(started);
    }

    @Override
    public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext)
            throws Exception {
        // Settings changes after the first build have no effect on running servers.
        LOGGER.debug("Reconfiguration of Server instances is not supported. Do nothing.");
        return RebuildResult.NONE;
    }

    @Override
    public String name() {
        return "http-server";
    }

    /**
     * Will be used to get service factory based on servlet type
     * @param servletFactories Map of registered servlet factories
     */
    public void setServletFactories(Map<HttpService.Type, ServletServiceFactory> servletFactories) {
        this.servletFactories = servletFactories;
    }

    /**
     * Create server implementation
     * @param endpoint Endpoint settings
     * @param name endpoint key in httpEndpoints map
     * @param beanFactory Bean factory
     * @return Server
     */
    protected abstract Server createServerImpl(HttpEndpointSettings endpoint,
                                               String name,
                                               BeanFactory beanFactory);

    /**
     * Start a server instance that was just initialized.
     * @param endpoint original HTTP endpoint configuration
     * @param server server instance to start
     * @throws Exception if the server cannot be started for any reason
     */
    protected abstract void startServer(HttpEndpointSettings endpoint, Server server)
                throws Exception;

    /**
     * @return the runningInstances.
     */
    Map<HttpEndpointSettings, Server> getRunningInstances() {
        // This is a read-only view, so it reflects instances added later.
        return Collections.unmodifiableMap(this.runningInstances);
    }

    List<Endpoint> translateEndpointSettings(HttpEndpointSettings endpoint) {
        // Secure settings are rejected before any host is parsed.
        if (endpoint.isSecure()) {
            throw new NotImplementedException("API Endpoint does not support HTTPS listeners.");
        }

        final String[] hosts = endpoint.getHost().split(",");
        final List<Endpoint> translatedEndpoints = new ArrayList<>();

        for (String host : hosts) {

            Endpoint translatedEndpoint = new HttpEndpoint(host.trim(),
                                                           endpoint.getPort(),
                                                           Endpoint.Protocol.HTTP);
            translatedEndpoint.setEndpointType(Endpoint.EndpointType.NON_BLOCKING_NIO);

            translatedEndpoints.add(translatedEndpoint);
        }

        return translatedEndpoints;
    }

    /**
     * Verify the endpoint can be satisfied
     * 1. Skip it if it is unable to get the address;
     * 2. Test the associated network interface;
     * 3. If the network interface is not available, test the port availability.
     * @param endpoints - endpoints to filter
     * @return endpoints list trimmed of all invalid entries
     */
    List<Endpoint> trimInvalidEndpoints(List<Endpoint> endpoints) {
        List<Endpoint> trimmedEndpoints = new ArrayList<>();

        for (Endpoint endpoint : endpoints) {
            try {
                // Get the InetAddress of the hostname
                InetAddress address = InetAddress.getByName(endpoint.getHost());
                // An address on a local interface is kept without testing the port. The bind test
                // only decides for addresses that have no interface.
                if (isNetworkInterfaceAvailable(address)
                || isPortAccessible(address, endpoint.getPort())) {
                    trimmedEndpoints.add(endpoint);
                }
            } catch (Exception e) {
                LOGGER.warn(e,  "Unable to get the address for {0} while testing the endpoint validity",
                        endpoint.getHost());
            }
        }
        return trimmedEndpoints;
    }

    private boolean isNetworkInterfaceAvailable(InetAddress address) {
        try {
            // check the address to see if is associated with a network interface
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
            LOGGER.warn(e,  "Failed to get a network interface for {0} while testing the endpoint validity",
                    address);
            return false;
        }
    }

    private boolean isPortAccessible(InetAddress address, int port) {
        // try-with-resources closes the probe socket, so the port is released again before the
        // real server binds it.
        try (Socket s = new Socket()) {
            // A bind succeeds only when the address is local and the port is free.
            s.bind(new InetSocketAddress(address, port));
            return true;
        } catch (Exception e) {
            LOGGER.warn(e,  "Failed to bind {0}:{1} while testing the endpoint validity",
                    address, Integer.toString(port));
            return false;
        }
    }

    Endpoint[] populateEndpointSettings(HttpEndpointSettings endpoint) {
        List<Endpoint> initialEndpoints = translateEndpointSettings(endpoint);
        List<Endpoint> trimmedEndpoints = trimInvalidEndpoints(initialEndpoints);
        List<Endpoint> endpoints = trimmedEndpoints;
        // If no host passes the checks, the full list is still handed on so the servlet container
        // reports its own failure to bind.
        if (endpoints.size() == 0) {
            endpoints = initialEndpoints;
            LOGGER.warn("All hostnames in '{0}' are invalid. Still, passing the original configuration to the servlet-container to try to start with it",
                    endpoint.getHost());
        } else if (trimmedEndpoints.size() < initialEndpoints.size()) {
            // This changes initialEndpoints so it then holds only the dropped hosts for logging.
            // The returned list is the trimmed one in this branch.
            initialEndpoints.removeAll(trimmedEndpoints);
            for (Endpoint ep : initialEndpoints) {
                LOGGER.warn(  "Hostname {0} was found to be invalid and removed from the configuration", ep.getHost());
            }
        }
        return endpoints.toArray(new Endpoint[0]);
    }

    Service[] translateServiceSettings(List<HttpService> services,
                                       Map<HttpService.Type, ServletServiceFactory> servletFactories) {
        List<Service> translatedServices = new ArrayList<>();

        for (HttpService service : services) {
            final Service translatedService;
            translatedService = createService(service, servletFactories);

            translatedServices.add(translatedService);
        }

        return translatedServices.toArray(new Service[0]);
    }

    Service createService(HttpService service, Map<HttpService.Type, ServletServiceFactory> servletFactories) {
        LOGGER.trace("Creating servlet with path {0} and type {1}", service.getPath(),
                service.getType());
        ServletServiceFactory servletServiceFactory = servletFactories.get(service.getType());
        if (null == servletServiceFactory) {
            String msg = MessageFormat.format("Cannot find servlet factory for service type {0}",
                    service.getType());
            // An unknown service type aborts server creation before the server is started.
            throw new IllegalArgumentException(msg);
        }
        Service translatedService = servletServiceFactory.createService(service);
        return translatedService;
    }

    /**
     * Create the server instance based on the endpoint settings
     * @param endpoint Endpoint settings
     * @param name endpoint key in httpEndpoints map
     * @param stateBeansContext the state beans context
     * @return an instance of server ready to bootstrap
     */
    Server createServer(HttpEndpointSettings endpoint,
                               String name, GenericApplicationContext stateBeansContext) {
        // setServletFactories must have been called first, because services are built from that
        // map here.
        Server result = createServerImpl(endpoint, name, stateBeansContext);
        Endpoint[] endpoints =  populateEndpointSettings(endpoint);
        result.setEndpoints(endpoints);
        Service[] services = translateServiceSettings(endpoint.getServices(), servletFactories);
        result.setServices(services);

        return result;
    }

    /**
     * Create filter instance
     * @param filter Servlet filter
     * @return valid filter instance
     */
    protected Filter createFilterImpl(javax.servlet.Filter filter) {
        Filter result = new FilterImpl();
        // The filter runs for direct requests and forwards, but not for includes or error
        // dispatches.
        result.setDispatchers(new Filter.Dispatcher[]{Filter.Dispatcher.FORWARD, Filter.Dispatcher.REQUEST});
        result.setPath("/*");
        result.setInitParameters(new HashMap<String, String>());
        result.setFilter(filter);
        return result;
    }

    /**
     * Stop the provided server instances.
     * @param servers the instances to stop
     */
    private void stop(Map<HttpEndpointSettings, Server> servers) {
        for (Map.Entry<HttpEndpointSettings, Server> e : servers.entrySet()) {
            LOGGER.info("Stopping {0}...", e.getKey());
            // Each stop is guarded separately, so one failing server does not keep the rest
            // running.
            try {
                e.getValue().stop();
            } catch (Exception ex) {
                LOGGER.warn(ex, "Error while stopping {0}.", e.getKey());
            }
        }
    }

}
