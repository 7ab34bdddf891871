/*
 * Builds the REST servlets for the endpoint's state and publishes them. Each entry in
 * configurations yields one RestMainServlet, created in its own child context of a shared base
 * context. That base context is loaded from rest-base.xml and is itself a child of the state beans
 * context. Every servlet built is published under its key and registered as a singleton in the
 * state registry, so a later rebuild with unchanged state can reuse it from the active factory
 * instead of building it again.
 */
package com.vmware.vapi.endpoint.rest;

import com.vmware.vapi.endpoint.cis.Publisher;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.servlet.rest.RestMainServlet;
import com.vmware.vapi.endpoint.state.StateUtils;
import com.vmware.vapi.state.StateBuilder;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServlet;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * State builder for the REST endpoint.
 */
public class RestBuilder implements StateBuilder {

   private static final Logger LOGGER = Logger.get(RestBuilder.class);

   public final static String REST_SERVLET_KEY = "rest-servlet";
   public final static String REST_SERVLET_PUBLIC_KEY = "rest-servlet-public";
   public final static String VERB_REST_SERVLET_KEY = "verb-rest-servlet";

   /**
    * Configuration for the REST servlet.
    */
   public static class RestServletConfiguration {

      String providerName;
      /**
       * Spring XML locations for this servlet's own child context, loaded on top of the base REST
       * context.
       */
      String[] configLocations;

      public RestServletConfiguration(String providerName,
            String[] configLocations) {
         this.providerName = providerName;
         this.configLocations = configLocations;
      }

      public String getProviderName() {
         return providerName;
      }

      public String[] getConfigLocations() {
         return configLocations;
      }
   }

   /**
    * Keyed by the name under which each servlet is published and registered. It must hold at least
    * one entry, since the unchanged-state branch reads its first key.
    */
   private Map<String, RestServletConfiguration> configurations;

   private Publisher publisher;

   private HealthStatusCollector collector;

   private StateUtils stateUtils;

   @Override
   public void buildInitial(GenericApplicationContext stateBeansContext)
         throws Exception {
      LOGGER.info("buildInitial()");
      // The first build passes a new empty factory as the active state, so no servlet can be
      // reused from it.
      doCreateRest(stateBeansContext, new DefaultListableBeanFactory());
      LOGGER.info("buildInitial finished.");
   }

   @Override
   public RebuildResult rebuild(BeanFactory active,
         GenericApplicationContext stateBeansContext) throws Exception {
      doCreateRest(stateBeansContext, active);
      return RebuildResult.NONE;
   }

   @Override
   public String name() {
      return "rest-builder";
   }

   public void setConfigurations(
         Map<String, RestServletConfiguration> configurations) {
      this.configurations = configurations;
   }

   public void setPublisher(Publisher publisher) {
      this.publisher = publisher;
   }

   public void setCollector(HealthStatusCollector collector) {
      this.collector = collector;
   }

   public void setStateUtils(StateUtils stateUtils) {
      this.stateUtils = stateUtils;
   }

   private void doCreateRest(GenericApplicationContext stateBeansContext,
         BeanFactory active) {
      ConfigurableListableBeanFactory stateBeansRegistry = stateBeansContext
            .getBeanFactory();
      Map<String, HttpServlet> servlets = new HashMap<>();
      // Rebuilds only when the new state registry differs from the active factory; otherwise the
      // previous servlets are looked up in active.
      if (stateUtils.contextChanged(stateBeansRegistry, active)) {
         LOGGER.debug("state changed - need to rebuild the rest.");
         try {
            // try-with-resources closes the base context once every servlet has been taken from
            // it.
            try (GenericApplicationContext baseRestContext =
                  createRestBaseContext(stateBeansContext)) {

               for (Map.Entry<String, RestServletConfiguration> entry : configurations
                     .entrySet()) {
                  servlets.put(entry.getKey(), createRestServlet(
                        baseRestContext, entry.getValue().getProviderName(),
                        entry.getValue().getConfigLocations()));
               }
            }
         } catch (Exception e) {
            LOGGER.error(e, "Failed to create the REST.");
            collector.orange("com.vmware.vapi.endpoint.failedToCreateRest");
            // On any failure no partial set is kept: every key is published as null, even keys
            // whose servlet was already built.
            for (String key : configurations.keySet()) {
               servlets.put(key, null);
            }
         }
      } else {
         LOGGER.debug("State not changed.");
         // Only the first key is checked. Its absence means the last build failed, because null
         // servlets are published but never registered as beans.
         if (active.containsBean(configurations.keySet().iterator().next())) {
            for (String key : configurations.keySet()) {
               servlets.put(key,
                     active.getBean(key, RestMainServlet.class));
            }
         } else {
            LOGGER.warn(
                  "State changed the REST servlet building has failed previous call.");
            for (String key : configurations.keySet()) {
               servlets.put(key, null);
            }
         }
      }
      // Null servlets are still published, so the publisher learns of the failure, but they are
      // skipped for registration because Spring's registerSingleton rejects null.
      for (Map.Entry<String, HttpServlet> entry : servlets.entrySet()) {
         LOGGER.info("Publishing REST servlet {0}.", entry.getKey());
         publisher.publish(entry.getKey(), entry.getValue());
         if (entry.getValue() != null) {
            stateBeansRegistry.registerSingleton(entry.getKey(),
                  entry.getValue());
         }
      }
   }

   /* package */GenericApplicationContext createRestBaseContext(
         GenericApplicationContext stateBeansContext) {
      GenericApplicationContext baseRestContext = new GenericApplicationContext(
            stateBeansContext);
      XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(
            baseRestContext);
      xmlReader.loadBeanDefinitions("classpath*:rest-base.xml");
      baseRestContext.refresh();
      return baseRestContext;
   }

   /* package */RestMainServlet createRestServlet(
         GenericApplicationContext restBaseContext, String providerName,
         String[] configLocations) {
      // The name is destroyed before it is registered, because Spring refuses to bind a singleton
      // name twice. Since the base context is shared, each child context sees the provider name
      // set just before it was created.
      DefaultSingletonBeanRegistry stateBeansRegistry = restBaseContext
            .getDefaultListableBeanFactory();
      stateBeansRegistry.destroySingleton("apiProviderName");
      stateBeansRegistry.registerSingleton("apiProviderName", providerName);

      // The child context is closed on return, after the servlet bean has been taken from it.
      try (ClassPathXmlApplicationContext context =
            new ClassPathXmlApplicationContext(configLocations,
                  restBaseContext)) {
         return context.getBean(RestMainServlet.class);
      }
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // Checks every declared field, static constants included, and fails with the field's name as
      // the message if any setter was not called.
      for (Field f : getClass().getDeclaredFields()) {
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }

}
