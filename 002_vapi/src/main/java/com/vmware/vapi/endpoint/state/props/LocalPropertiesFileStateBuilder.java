package com.vmware.vapi.endpoint.state.props;

import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.StateBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Objects;
import java.util.Properties;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.SingletonBeanRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * {@link StateBuilder} loading properties files from locations specified by the {@code "config"} system property.
 * The property value is expected to be a comma separated list of locations.
 */
public class LocalPropertiesFileStateBuilder implements StateBuilder {

   private static final Logger LOGGER = Logger.get(LocalPropertiesFileStateBuilder.class);

   private static final String CONFIG_PROPERTY = "config";
   private static final String CONFIG_PROPERTY_SEPARATOR = ",";

   /**
    * Loader of property files.
    * Injected from the Spring state context.
    */
   private ResourceLoader filesLoader;

   /**
    * Collector of health statuses.
    * Injected from the Spring state context.
    */
   private HealthStatusCollector collector;

   /**
    * {@inheritDoc}
    */
   @Override
   public void buildInitial(GenericApplicationContext stateBeansContext) throws ConfigurationException {
      LOGGER.trace("{0} initial build ", name());

      // An empty bean factory stands in for the active state, so no cached properties exist and a
      // read failure here throws instead of falling back to a cache.
      rebuild(new DefaultListableBeanFactory(), stateBeansContext);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext)
         throws ConfigurationException {
      LOGGER.trace("{0} rebuild ", name());

      final SingletonBeanRegistry stateBeansRegistry = stateBeansContext.getBeanFactory();

      // The previous properties are fetched before reading the files, so a failed read can still
      // register them again.
      final Properties cachedProps = getCachedProps(active);

      try {
         Properties props = readPropertyFiles();

         // The fresh properties are registered even when nothing changed, so the new state context
         // always holds both beans.
         registerSingletons(stateBeansRegistry, props);

         // Properties.equals compares key/value content, so rewriting a file with the same entries
         // yields NONE.
         if (props.equals(cachedProps)) {

            LOGGER.debug("Configuration from properties files is not changed.");
            return RebuildResult.NONE;
         }

         LOGGER.debug("Configuration from properties files is changed.");
         return RebuildResult.CHANGED;

      } catch (IllegalArgumentException e) {
         return handleException(stateBeansRegistry, cachedProps, e);
      } catch (IOException e) {
         return handleException(stateBeansRegistry, cachedProps, e);
      }

   }

   /**
    * Handle exceptions when reading properties files:
    * 
    * @param stateBeansRegistry
    * @param cachedProps
    * @param e
    * @return <li>{@link RebuildResult#NONE}, using properties from cache and <li>ConfigurationException in case
    * of missing cached properties
    * @throws ConfigurationException
    */
   private RebuildResult handleException(final SingletonBeanRegistry stateBeansRegistry, final Properties cachedProps,
         Exception e) throws ConfigurationException {

      // With a cache, the old properties stay in effect, health is marked yellow and NONE is
      // returned, so dependents are not rebuilt.
      if (cachedProps != null) {

         LOGGER.warn(e, "Failed to read properties, using the properties from the cache.");

         registerSingletons(stateBeansRegistry, cachedProps);
         collector.yellow("com.vmware.vapi.endpoint.cachedPropertiesUsed");

         return RebuildResult.NONE;
      }

      LOGGER.error(e, "Failed to read the properties files.");

      // Reached when there is no cache, which is always the case on the initial build.
      throw new ConfigurationException("Failed to read properties file.", e);
   }

   private void registerSingletons(SingletonBeanRegistry stateBeansRegistry,
         Properties props) {

      // Only checked when assertions are enabled with -ea.
      assert props != null;

      LOGGER.debug("Registering {0}={1}", "localProperties", props);
      // getCachedProps looks this bean up by the same name "localProperties", so the two names
      // must stay in sync.
      stateBeansRegistry.registerSingleton("localProperties", props);

      PropertiesConfigurationHelper helper = new PropertiesConfigurationHelper(props);
      stateBeansRegistry.registerSingleton("propertiesHelper", helper);
   }

   /**
    * {@inheritDoc }
    */
   @Override
   public String name() {
      return "properties-builder";
   }

   /**
    * Setter injection of the ResourceLoader.
    * 
    * @param filesLoader
    */
   public void setFilesLoader(ResourceLoader filesLoader) {
      this.filesLoader = filesLoader;
   }

   /**
    * Setter injection of the HealthStatusCollector.
    * 
    * @param collector
    */
   public void setCollector(HealthStatusCollector collector) {
      this.collector = collector;
   }

   /**
    * Read the properties files from locations specified by the {@code "config"} system property.
    * 
    * @return all configuration properties as {@link Properties}
    * @throws IOException
    *            if file cannot be read
    */
   Properties readPropertyFiles() throws IOException {

      final String configProp = System.getProperty(CONFIG_PROPERTY);

      if (configProp == null) {
         LOGGER.error("Configuration location not specified. Use -D{0}=<list of locations> to specify configuration resources.", CONFIG_PROPERTY);
         throw new IllegalStateException("Configuration location(s) not specified.");
      }

      // Entries are not trimmed, so spaces stay part of the location. Trailing empty entries are
      // dropped by split, but an empty middle entry ("a,,b") is still loaded.
      String[] locations = configProp.split(CONFIG_PROPERTY_SEPARATOR);

      Properties allProperties = new Properties();

      LOGGER.info("Will be configuring from following locations: {0}", configProp);

      for (String s : locations) {

         // getResource does not check existence. A missing file fails later in getInputStream with
         // an IOException.
         Resource r = filesLoader.getResource(s);
         String desc = r.getDescription();

         Properties p = readResource(desc, r);

         LOGGER.info("Resource {0} was parsed successfully into set of properties.", desc);

         // Later locations override earlier ones. For "a,b", a key present in both takes b's
         // value.
         allProperties.putAll(p);
      }

      return allProperties;
   }

   private static Properties readResource(String resourceName, Resource r) throws IOException {

      final InputStream in = r.getInputStream();

      try {
         Properties result = new Properties();
         // Properties.load(InputStream) reads ISO 8859-1.
         result.load(in);

         return result;
      } finally {
         // A close failure is only logged. It never replaces the loaded result or an exception
         // already in flight.
         try {
            in.close();
         } catch (IOException e) {
            LOGGER.warn(e, "Failed to close input stream for {0}.", resourceName);
         }
      }
   }

   /**
    * Retrieves the already cached properties, if any.
    * Cached properties are registered as named bean.
    *
    * @param active
    * @return
    */
   private Properties getCachedProps(BeanFactory active) {

      if (active.containsBean("localProperties")) {

         return active.getBean("localProperties", Properties.class);
      }

      return null;
   }

   /**
    * Called after all properties are set via dependency injection to verify that the bean is properly initialised.
    *
    * @throws Exception
    *            if any required properties are null
    */
   @Override
   public void afterPropertiesSet() throws Exception {

      // Checks every field declared by the runtime class, static ones included. Any new field must
      // be non-null after injection, or startup fails with a NullPointerException naming the
      // field.
      for (Field f : getClass().getDeclaredFields()) {

         Objects.requireNonNull(f.get(this), f.getName());
      }
   }

}
