/*
 * Loads a map of servlets from a separate Spring XML configuration and hands each one, under its
 * map key, to the injected Publisher. The config location and publisher are set through setters,
 * and both must be present before buildInitial or rebuild runs. Those two methods share
 * updateServlets, so every servlet is republished each time. The XML context is created with the
 * state context as its parent, so its definitions can refer to beans already registered there.
 */
package com.vmware.vapi.endpoint.props.http;

import com.vmware.vapi.endpoint.cis.Publisher;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.StateBuilder;

import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServlet;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A state builder that reads all servlets defined in the servlets configuration file and registers them with the
 * configured Publisher implementation.
 */
public class ServletsBuilder implements StateBuilder {

    private static final Logger LOGGER = Logger.get(ServletsBuilder.class);

    private String configLocation;

    private Publisher publisher;

    public void setConfigLocation(String configLocation) {
        this.configLocation = configLocation;
    }

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext) throws Exception {
        LOGGER.debug("buildInitial...");
        updateServlets(stateBeansContext);
        LOGGER.debug("buildInitial finished.");
    }

    @Override
    public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext) throws Exception {
        // All servlets are republished together
        LOGGER.debug("rebuild().");
        updateServlets(stateBeansContext);
        LOGGER.debug("rebuild finished.");
        // Always NONE: republishing happens as a side effect, and no change is reported to the
        // caller.
        return RebuildResult.NONE;
    }

    @Override
    public String name() {
        return "servlets-builder";
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    private void updateServlets(GenericApplicationContext stateBeansContext) {
        LOGGER.debug("Loading {0}", configLocation);

        for (Entry<String, HttpServlet> e : getServlets(stateBeansContext)) {
            publisher.publish(e.getKey(), e.getValue());
        }
    }

    private Iterable<Entry<String, HttpServlet>> getServlets(GenericApplicationContext stateBeansContext) {
        // The single location is wrapped in an array because the ClassPathXmlApplicationContext
        // constructor that takes a parent context expects an array.
        final String[] cfgLocations = new String[] {configLocation};
        try (ClassPathXmlApplicationContext servletsCtx =
                new ClassPathXmlApplicationContext(cfgLocations, stateBeansContext)) {

            // The XML must define a bean named "servlets" of type Map, and its keys become the
            // names passed to Publisher.publish.
            @SuppressWarnings("unchecked")
            Map<String, HttpServlet> servletsMap = servletsCtx.getBean("servlets", Map.class);

            return servletsMap.entrySet();
        }
    }
}
