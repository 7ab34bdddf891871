/*
 * Reads each ".json" file in the directory named by the providers.path system property, parses it
 * and hands it to a conflict-checking collector, returning the providers the collector kept. A
 * parse or conflict failure for one file is logged and reported as a yellow health status, and the
 * other files are still processed. If the directory cannot be listed, an orange status is reported
 * and whatever the collector holds is returned. afterPropertiesSet requires every field to be
 * non-null, so a health collector must be injected before use.
 */
package com.vmware.vapi.endpoint.cis.provider;

import com.vmware.vapi.endpoint.ProviderConnection;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.FeatureStateSwitch;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.beans.factory.InitializingBean;

/**
 * Builds {@link ProviderConnection} instances from provider configuration files.
 */
public class ProviderConnectionsFactory implements InitializingBean {

   public static final String PROVIDERS_PATH_PROPERTY = "providers.path";

   private static final Logger LOGGER = Logger.get(ProviderConnectionsFactory.class);

   private static final String PROVIDERS_CONFIG_FILE_EXT = ".json";

   private FeatureStateSwitch fss = new FeatureStateSwitch();
   private HealthStatusCollector healthCollector;
   /**
    * The services we want to ignore and discard.
    */
   private Set<String> interfacesToIgnore = Collections.emptySet();
   private ProviderConnectionParser parser = new ProviderConnectionParser();

   public Collection<ProviderConnection> buildProviderConnections() {
      // With the switch off, the providers.path property is not required and no file is read.
      if (!fss.isVapiProviderFileReg()) {
         return Collections.emptyList();
      }

      String providersHome = System.getProperty(PROVIDERS_PATH_PROPERTY);
      if (providersHome == null) {
         LOGGER.error("Providers configuration location not specified. Use -D{0}=<path> to specify the directory containing the providers configurations.",
               PROVIDERS_PATH_PROPERTY);
         throw new IllegalStateException("Providers configuration location not specified.");
      }

      LOGGER.debug("Starting build for dir {0}", providersHome);

      // A new collector is made on each call, so conflicts are checked only among this run's
      // files; ignored interfaces are not recorded, so several files may expose them.
      ProviderConnectionCollector collector = new ProviderConnectionCollector(interfacesToIgnore);

      // Files.list does not descend into subdirectories, and try-with-resources closes the
      // directory stream.
      try (Stream<Path> files = Files.list(Paths.get(providersHome))) {
         files.filter(f -> {
            String name = f.getFileName().toString();
            return name.endsWith(PROVIDERS_CONFIG_FILE_EXT);
         }).forEach((Path file) -> {
            try {
               ProviderConnection provider = parser.parse(file);
               // The first file added keeps its URL and interfaces, and a later file that overlaps
               // is rejected; Files.list gives no ordering, so which of two conflicting files
               // survives is not fixed.
               collector.addIfNotConflicting(provider);
            } catch (ConfigurationException e) {
               LOGGER.warn(e,
                     "Invalid provider configuration found for {0}. Skipping it.", file);
               healthCollector.yellowPersistent(
                     "com.vmware.vapi.endpoint.provider.invalidConfigFile", file);
            }
         });
      } catch (IOException e) {
         LOGGER.error(e, "Error reading providers configuration files from {0}", providersHome);
         healthCollector.orangePersistent("com.vmware.vapi.endpoint.provider.failedToReadConfigFiles", providersHome);
      }

      Collection<ProviderConnection> providersList = collector.toCollection();
      LOGGER.debug("Loaded {0} providers", providersList.size());
      return providersList;
   }

   public void setHealthStatusCollector(HealthStatusCollector collector) {
      this.healthCollector = collector;
   }

   protected void setParser(ProviderConnectionParser parser) {
      this.parser = parser;
   }

   protected void setFss(FeatureStateSwitch fss) {
      this.fss = fss;
   }

   /**
    * Set interfaces that must be ignored and thus discarded by this collector if encountered.
    *
    * @param interfacesToIgnore uuids of the interfaces.
    */
   public void setInterfacesToIgnore(Set<String> interfacesToIgnore) {
      this.interfacesToIgnore = interfacesToIgnore;
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      for (Field f : this.getClass().getDeclaredFields()) {
         // Declared fields include the static ones; a field set to null, such as after
         // setInterfacesToIgnore(null), fails with a NullPointerException naming that field.
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }
}
