/*
 * Builds, or carries over, the beans of the endpoint's outer API layer: the
 * authentication-metadata masking interposer, the URL-to-provider connection cache, the security
 * scheme provider and the local provider. On each build it either creates them from a child XML
 * context whose parent is the new state context, or fetches them from the active factory when
 * StateUtils reports no context change. It then hands the cache and scheme provider to the
 * Publisher's session facade and registers all five beans as singletons in the new state context.
 * The publisher, state utils and config locations must be set before afterPropertiesSet runs.
 */
package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.state.StateUtils;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;
import com.vmware.vapi.provider.local.LocalProvider;
import com.vmware.vapi.state.StateBuilder;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A builder of the security metadata masking dispatcher and the security metadata dispatcher.
 *
 * Its main purpose is to build and cache those dispatchers to optimize their reuse.
 */
public class SecurityDispatcherBuilder implements StateBuilder {

    private static final Logger LOGGER = Logger.get(SecurityDispatcherBuilder.class);

    private Publisher publisher;
    private StateUtils stateUtils;

    /**
     * Configuration locations to be used when security masking need to be recreated.
     */
    private String[]                     configLocations;

    /**
     * Passes a fresh, empty bean factory as the active one, since no earlier state exists to
     * reuse.
     */
    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext) throws Exception {
        // No active context - build new dispatchers.
        createEndpointApiProvider(stateBeansContext, new DefaultListableBeanFactory());
    }

    @Override
    public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext) throws Exception {
        // The result is NONE even when new beans were created, so this builder's result never
        // signals a change.
        this.createEndpointApiProvider(stateBeansContext, active);
        return RebuildResult.NONE;
    }

    @Override
    public String name() {
        return "security-dispatcher-builder";
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    public void setStateUtils(StateUtils stateUtils) {
        this.stateUtils = stateUtils;
    }

    public void setConfigLocations(String[] configLocations) {
        this.configLocations = configLocations;
    }

    /**
     * Create the final {@link ApiProvider} and the security masking {@link ApiProvider}.
     *
     * @param stateBeansContext context to store the results.
     * @param active current active context if any.
     */
    private void createEndpointApiProvider(GenericApplicationContext stateBeansContext, BeanFactory active) {
        ConfigurableListableBeanFactory stateBeansRegistry = stateBeansContext.getBeanFactory();
        ApiProvider endpointApiProvider;
        Map<String, ApiProvider> mapUrlToApiProvider;
        SecuritySchemeProvider securitySchemeProvider;
        LocalProvider localProvider;
        // Compares the new state registry with the active factory; a change forces new beans to be
        // built, otherwise the active instances are reused as they are.
        if (this.stateUtils.contextChanged(stateBeansRegistry, active)) {
            LOGGER.debug("Context has changed - need to recreate the security - Authentication Metadata masking.");
            // The child's parent is the new state context, so the XML definitions can refer to
            // beans already registered there; try-with-resources closes the child once the four
            // beans have been read.
            try (ClassPathXmlApplicationContext child = new ClassPathXmlApplicationContext(this.configLocations, stateBeansContext)) {
                endpointApiProvider = child.getBean("authenticationMetadataMaskingInterposer", ApiProvider.class);
                mapUrlToApiProvider = child.getBean("connectionsCache", Map.class);
                securitySchemeProvider = child.getBean("securitySchemeProvider", SecuritySchemeProvider.class);
                localProvider = child.getBean("localProvider", LocalProvider.class);
            }
        } else {
            LOGGER.debug("No changes - reusing the cached aggregator and security dispatchers.");
            endpointApiProvider = active.getBean("authenticationMetadataMaskingInterposer", ApiProvider.class);
            mapUrlToApiProvider = active.getBean("connectionsCache", Map.class);
            securitySchemeProvider = active.getBean("securitySchemeProvider", SecuritySchemeProvider.class);
            localProvider = active.getBean("localProvider", LocalProvider.class);
        }

        // Update the publsher with the possible new state - for example the security dispatcher.
        this.publisher.updateMapUrlToApiProvider(mapUrlToApiProvider);
        // The session facade receives the cache and the scheme provider on every build, including
        // the reuse path, so it matches what is registered below.
        this.publisher.updateSecuritySchemeProvider(securitySchemeProvider);

        // Populate the state beans context
        stateBeansRegistry.registerSingleton("apiProvider", endpointApiProvider);
        // The interposer is registered under two names, because the reuse branch above looks it up
        // in the active factory by its own name while apiProvider is the general name.
        stateBeansRegistry.registerSingleton("authenticationMetadataMaskingInterposer", endpointApiProvider);
        stateBeansRegistry.registerSingleton("connectionsCache", mapUrlToApiProvider);
        stateBeansRegistry.registerSingleton("securitySchemeProvider", securitySchemeProvider);
        stateBeansRegistry.registerSingleton("localProvider", localProvider);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Throws NullPointerException naming the first declared field that is still null, so every
        // setter must be called first; the static logger field is checked as well.
        for (Field f : getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }

}
