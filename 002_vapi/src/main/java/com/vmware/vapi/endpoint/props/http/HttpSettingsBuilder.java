/*
 * Turns the flat "localProperties" configuration into HTTP endpoint settings keyed by endpoint
 * name and publishes that map as the "httpSettings" singleton. buildInitial reads the properties
 * and the "keystores" map, which must already be registered in the same context, as
 * KeystoresStateBuilder does under that name. It then calls createHttpSettings, which builds each
 * endpoint and fills its service list. The built map is kept in a field so rebuild can register
 * the same instance in the next state context without reading the properties again. Any invalid
 * service definition stops the whole build with an IllegalArgumentException.
 */
package com.vmware.vapi.endpoint.props.http;

import com.vmware.vapi.endpoint.common.KeystoreSettings;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper.PropertyNameGenerator;
import com.vmware.vapi.endpoint.http.HttpEndpointSettings;
import com.vmware.vapi.endpoint.http.HttpService;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.StateBuilder;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Responsible to load vapi protocol specific properties and construct HttpEndpointSettings objects.
 */
public class HttpSettingsBuilder implements StateBuilder {

    private static final Logger LOGGER = Logger.get(HttpSettingsBuilder.class);
    /**
     * Null until buildInitial runs; rebuild registers whatever this holds, so buildInitial has to
     * have run first.
     */
    private Map<String, HttpEndpointSettings> endpoints = null;

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext) throws ConfigurationException {
        Properties props = stateBeansContext.getBean("localProperties", Properties.class);
        final Map<String, KeystoreSettings> keystores
                = stateBeansContext.getBean("keystores", Map.class);
        this.endpoints = createHttpSettings(props, keystores);
        stateBeansContext.getBeanFactory().registerSingleton("httpSettings", this.endpoints);
    }

    @Override
    public String name() {
        return "http-settings-builder";
    }

    @Override
    public RebuildResult rebuild(
            BeanFactory active,
            GenericApplicationContext stateBeansContext) throws Exception {

        // Re-registers the endpoint settings built during the initial build.
        stateBeansContext.getBeanFactory().registerSingleton("httpSettings", this.endpoints);
        // Always NONE, because the registered map is the one from the initial build and nothing
        // here can differ from it.
        return RebuildResult.NONE;
    }

    /**
     * All endpoints are created first and only then given their services, so the returned map
     * holds fully populated settings. An exception from any service aborts the call, and no
     * partial map is returned.
     */
    Map<String, HttpEndpointSettings> createHttpSettings(Properties props, Map<String, KeystoreSettings> keystores) {
        PropertiesConfigurationHelper propsHelper = new PropertiesConfigurationHelper(props);
        Map<String, HttpEndpointSettings> endpoints = createHttpEndpoints(propsHelper, keystores);

        for (Entry<String, HttpEndpointSettings> e : endpoints.entrySet()) {
            LOGGER.info("HTTP Endpoint {0}", e);
            createHttpServices(e.getKey(), e.getValue(), propsHelper);
        }
        return endpoints;
    }

    private Map<String, HttpEndpointSettings> createHttpEndpoints(
            PropertiesConfigurationHelper propsHelper,
            Map<String, KeystoreSettings> keystores) {
        String[] httpEndpointNames = propsHelper.parseHttpEndpointNames();
        // Sized to the name count. A name listed twice is put twice, and the second settings
        // object replaces the first.
        Map<String, HttpEndpointSettings> endpoints = new HashMap<>(httpEndpointNames.length);

        for (String name : httpEndpointNames) {
            HttpEndpointSettings result = createHttpEndpoint(name, propsHelper, keystores);
            endpoints.put(name, result);
        }
        return endpoints;
    }

    private HttpEndpointSettings createHttpEndpoint(
            String name,
            PropertiesConfigurationHelper propsHelper,
            Map<String, KeystoreSettings> keystores) {

        LOGGER.debug("Creating http endpoint {0}", name);
        PropertyNameGenerator png = propsHelper.httpEndpointsPropsNameGenerator();

        HttpEndpointSettings endpoint = new HttpEndpointSettings();
        endpoint.setHost(propsHelper.getHttpEndpointHost(name, png));
        endpoint.setPort(propsHelper.getHttpEndpointPort(name, png));
        endpoint.setMinSpareThreads(propsHelper.getHttpEndpointMinSpareThreads(name, png));
        endpoint.setMaxThreads(propsHelper.getHttpEndpointMaxThreads(name, png));
        endpoint.setMaxQueueSize(propsHelper.getHttpEndpointMaxQueueSize(name, png));
        endpoint.setMaxConnections(propsHelper.getHttpEndpointMaxConnections(name, png));
        endpoint.setRequestHeaderSize(propsHelper.getRequestHeaderSize(name, png));

        // Starts as an empty mutable list that createHttpServices later appends to through
        // getServices.
        endpoint.setServices(new LinkedList<HttpService>());

        String protocol = propsHelper.getHttpEndpointProtocol(name, png);
        // TLS is set up only when a keystores map exists and the protocol is exactly the lowercase
        // string "https". Any other value, including "HTTPS" or null, leaves the endpoint plain.
        if (keystores != null && "https".equals(protocol)) {
            endpoint.setSecure(true);
            String ksAlias = propsHelper.getHttpEndpointKeystore(name, png);
            // The alias is looked up directly in the keystores map, so an alias that is not
            // defined there yields a null keystore rather than an error here.
            endpoint.setKeystore(keystores.get(ksAlias));
            endpoint.setKeyPassword(propsHelper.getHttpEndpointKeyPass(name, png));

            String truststoreAlias = propsHelper.getHttpEndpointTruststore(name, png);
            endpoint.setTruststore(keystores.get(truststoreAlias));
        }
        return endpoint;
    }

    private void createHttpServices(String endpointName, HttpEndpointSettings endpoint, PropertiesConfigurationHelper propsHelper) {
        LOGGER.trace("Creating http services");

        // Service names are scoped to this endpoint, but the generator is shared across services,
        // so its object name is reset for each service before any of that service's properties are
        // read.
        String[] serviceNames = propsHelper.parseHttpServicesNames(endpointName);
        PropertyNameGenerator png = propsHelper.httpServicePropsNameGenerator();
        List<HttpService> services = endpoint.getServices();
        for (String name : serviceNames) {
            png.setObjectName(name);
            String type = propsHelper.getHttpServiceType(name, png);
            String path = propsHelper.getHttpServicePath(name, png);

            // Switching on a null type throws NullPointerException. An unknown type goes to the
            // default branch and fails the whole build.
            switch (type) {
                case "proxy":
                    LOGGER.trace("Creating http proxy service {0}", name);
                    String servletName = propsHelper.getHttpServiceServlet(name, png);
                    services.add(HttpService.createProxySettings(path, servletName));
                    break;
                case "static":
                    LOGGER.trace("Creating http static content service {0}", name);
                    String filepath = propsHelper.getHttpServiceFilepath(name, png);
                    // The folder is checked before the service is added, so a bad folder aborts
                    // the build instead of producing a service that cannot serve files.
                    validateServiceFilePath(filepath);
                    services.add(HttpService.createStaticContentSettings(path, filepath));
                    break;
                default:
                    logAndThrow("Invalid type {0} configiuration for HTTP service {1}. "
                                    + "Valid http service types are 'proxy' and 'static'",
                            type, name);
            }
        }
    }

    /**
     * Readability is tested first, and File.canRead is false for a path that does not exist, so a
     * missing folder reports the access message. A readable regular file reports the second
     * message.
     */
    private static void validateServiceFilePath(String filepath) {
        File file = new File(filepath);

        if (!file.canRead()) {
            logAndThrow("Cannot access static content folder " + filepath);
        }
        if (!file.isDirectory()) {
            logAndThrow("Static content folder does not point to a filesystem folder " + filepath);
        }
    }

    private static void logAndThrow(String msg, Object... args) {
        // MessageFormat replaces {0}-style placeholders in msg with args in order; for example,
        // type "ftp" and name "docs" fill the invalid-type message.
        String message = MessageFormat.format(msg, args);
        LOGGER.error(message);
        throw new IllegalArgumentException(message);
    }
}
