package com.vmware.vapi.endpoint.cis.provider;

import com.vmware.vapi.endpoint.ProviderConnection;
import com.vmware.vapi.endpoint.config.ConfigurationException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A special collector for provider connections. It detects and rejects those
 * which overlap in registered endpoints.
 */
public class ProviderConnectionCollector {

   private final Map<String, String> allServicesById = new HashMap<>();
   private final Map<URI, ProviderConnection> byUrl = new HashMap<>();
   private final Set<String> ifacesToIgnore;

   public ProviderConnectionCollector(Set<String> ifacesToIgnore) {
      this.ifacesToIgnore = ifacesToIgnore;
   }

   /**
    * Adds the given provider to the collection if none of it's exposed
    * services conflict with another one.
    *
    * @param provider the provider to add.
    * @throws ConfigurationException if the provider has a conflict
    */
   public void addIfNotConflicting(ProviderConnection provider) throws ConfigurationException {
      String newProvider = ProviderConnectionParser.getProviderIdFieldValue(provider);

      // A duplicate URL is rejected before services are examined. A rejected provider leaves no
      // trace in either map.
      boolean exists = byUrl.containsKey(provider.getUrl());
      if (exists) {
         throw new ConfigurationException("Conflicting service endpoint URL " + provider.getUrl()
               + " found for provider " + newProvider);
      }

      Set<String> newSvcs = provider.getServices();

      // The copy keeps retainAll from shrinking the registry. The remaining entries map each
      // clashing interface to the id of the provider that already owns it, which is what the
      // message shows.
      Map<String, String> intersection = new HashMap<>(allServicesById);
      intersection.keySet().retainAll(newSvcs);
      if (!intersection.isEmpty()) {
         throw new ConfigurationException("Conflicting interfaces found for provider " + newProvider + ". The confliting interfaces are: " +
               intersection.toString());
      }

      // Interfaces are recorded only after both checks pass. Ignored interfaces are never
      // recorded, so any number of providers may expose them without conflict.
      newSvcs.forEach(iface -> {
         if (!ifacesToIgnore.contains(iface)) {
            allServicesById.put(iface, newProvider);
         }
      });
      byUrl.put(provider.getUrl(), provider);
   }

   /**
    * Returns a collection of all non-conflicting providers.
    */
   public Collection<ProviderConnection> toCollection() {
      // The order follows the HashMap, not the order in which providers were added.
      return new ArrayList<>(byUrl.values());
   }

}
