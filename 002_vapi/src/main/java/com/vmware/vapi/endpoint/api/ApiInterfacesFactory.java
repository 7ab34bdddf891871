/*
 * Produces the map from service id to ConnectedApiService by running a fresh accumulator for each
 * createConnections call. The accumulator first handles the configured ProviderConnection entries,
 * whose interface names come from configuration, then the apiServices bean, whose interfaces are
 * discovered through the InterfaceLoader. Every candidate passes through addToResult, which admits
 * a service only if none of its interface names are already claimed, so earlier sources win
 * conflicts. The previous result serves twice: its providers are reused when the URL matches, and
 * its entries stand in for services whose discovery fails. Per-service failures are logged and
 * reported to the health collector as yellow instead of stopping the run.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.endpoint.ProviderConnection;
import com.vmware.vapi.endpoint.cis.provider.ProviderConnectionParser;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.support.GenericApplicationContext;

/**
 * Generates the service id to ConnectedApiService map that is used to route incoming
 * requests properly.
 *
 * Interfaces contained in the #interfacesToIgnore set are marked as non aggregatable.
 */
public class ApiInterfacesFactory {
   private static final Logger LOGGER = Logger.get(ApiInterfacesFactory.class);

   private VApiProviderFactory providerFactory;
   private HealthStatusCollector collector;
   /**
    * Defaults to an empty set, so without the setter every interface counts as aggregatable.
    */
   private Set<String> interfacesToIgnore = Collections.emptySet();
   private InterfaceLoader interfaceLoader;
   /**
    * May stay null, in which case createFromProviderConnections skips this source.
    */
   private Collection<ProviderConnection> providerConnections;


   private class CreateInterfacesAccumulator {
      /**
       * Holds the result of the previous call, keyed by service id. It must not be null, because
       * getProviderByUrl iterates its values.
       */
      final Map<String, ConnectedApiService> oldResult;
      /**
       * Every interface name admitted so far across all services, used by addToResult to detect
       * conflicts.
       */
      final Set<String> ifacesSet = new HashSet<String>();
      final Map<String, ConnectedApiService> result = new HashMap<String, ConnectedApiService>();
      final GenericApplicationContext context;

      CreateInterfacesAccumulator(GenericApplicationContext context,
                                  Map<String, ConnectedApiService> oldResult) {
         this.oldResult = oldResult;
         this.context = context;
      }

      Map<String, ConnectedApiService> createResult() {
         // Configured providers go first, so their interfaces are claimed before any discovered
         // service can take them.
         createFromProviderConnections(providerConnections);

         // The set is copied into a list, and its iteration order decides which discovered service
         // wins when two report the same interface.
         @SuppressWarnings("unchecked")
         List<ApiService> services = new ArrayList<ApiService>(
               (Set<ApiService>) this.context.getBean("apiServices", Set.class));

         createFromApiServices(services);

         // An empty map is still returned; the condition is only reported as a yellow health
         // status.
         if (result.isEmpty()) {
            LOGGER.warn("Unable connect to any provider.");
            collector.yellow("com.vmware.vapi.endpoint.unableToConnectToAnyVApiProvider");
         }
         // The count is of interface names, not of services.
         LOGGER.debug("handleApiServices finished, registered {0} interfaces", ifacesSet.size());
         LOGGER.trace("ifaces={0}", ifacesSet);
         return result;
      }

      /**
       * Process exposed providers.
       */
      void createFromProviderConnections(Collection<ProviderConnection> providerConnections) {
         if (providerConnections == null) {
            return;
         }
         // Process explicitly listed API providers
         for (ProviderConnection conn : providerConnections) {
            // A failure for one provider, such as an unsupported URL scheme thrown by
            // toApiService, is reported and the loop moves on to the next provider.
            try {
               createFromProviderConnection(conn);
            } catch (RuntimeException e) {
               String providerId = ProviderConnectionParser.getProviderIdFieldValue(conn);
               LOGGER.warn(e, "Failed to create a client for vapi provider {0}.", providerId);
               collector.yellow("com.vmware.vapi.endpoint.failedToCreateClientToVApiProvider",
                                providerId);
            }
         }
      }

      void createFromProviderConnection(ProviderConnection conn) {
         ApiService apiService = toApiService(conn);
         // Interface names come from the connection's configuration. No discovery call is made,
         // and a failure here has no fallback to the previous result.
         Set<String> ifaces = conn.getServices();
         ApiProvider provider = getProvider(apiService);
         this.createConnectedApiSvc(apiService, ifaces, provider);
      }

      /**
       * Process remote providers.
       */
      void createFromApiServices(List<ApiService> services) {
         for (ApiService apiService : services) {
            String serviceId = apiService.getServiceId();
            LOGGER.debug("Opening connection to {0} on URL {1}", serviceId,
                         apiService.getConnection().getUrl());

            try {
               // Any RuntimeException from opening the connection or loading interfaces is routed
               // to handleCreateFailed instead of aborting the loop.
               refreshService(apiService);
            } catch (RuntimeException e) {
               handleCreateFailed(serviceId, e);
            }
         }
      }

      void handleCreateFailed(String serviceId, RuntimeException e) {
         LOGGER.warn(e, "Retrieving interfaces for service {0} has failed.", serviceId);

         // The cached entry keeps its old provider and interface split. It still passes through
         // addToResult, so it can lose to a conflicting service admitted earlier.
         ConnectedApiService cached = this.oldResult.get(serviceId);
         if (cached != null) {
            LOGGER.debug("Cache record was found with the following interfaces: {0}",
                         cached.getServices());
            collector.yellow("com.vmware.vapi.endpoint.failedToRefreshVApiProvider",
                             serviceId);
            this.addToResult(cached);
         } else {
            LOGGER.warn("The cache does not contain entry for service {0}. The "
                        + "interfaces will be skipped.", serviceId);
            collector.yellow("com.vmware.vapi.endpoint.failedToConnectToVApiProvider",
                             serviceId);
         }
      }

      /**
       * Load interfaces to client cache.
       */
      void refreshService(ApiService apiService) {
         ApiProvider provider = getProvider(apiService);
         List<String> discovered = getInterfaceData(provider);
         createConnectedApiSvc(apiService, discovered, provider);
      }

      List<String> getInterfaceData(ApiProvider provider) {
         Set<InterfaceIdentifier> interfaces = interfaceLoader.getInterfaces(provider);
         // Each identifier becomes its toString form, the same string form used for configured
         // names and for entries in the ignore list.
         List<String> result = new ArrayList<String>(interfaces.size());
         for (InterfaceIdentifier iface : interfaces) {
            result.add(iface.toString());
         }
         return result;
      }

      /**
       * Reuses an already opened connection for the same URL from the previous result;
       * otherwise opens a new one.
       */
      ApiProvider getProvider(ApiService apiService) {
         String url = apiService.getConnection().getUrl();
         // The lookup is a linear scan of the previous result. The first entry with an equal URL
         // supplies the provider, and a null URL never matches.
         ApiProvider provider = getProviderByUrl(url);
         if (provider != null) {
            LOGGER.trace("Found cached connection for {0} at {1}", apiService, url);
            return provider;
         }
         LOGGER.trace("Opening connection for {0}", apiService);
         // This branch is reached for every service when the caller passes an empty previous map,
         // as ApiInterfacesBuilder does after the trust store settings change.
         return providerFactory.open(apiService.getConnection());
      }

      ApiProvider getProviderByUrl(String url) {
         for (ConnectedApiService cached : oldResult.values()) {
            String cachedUrl = cached.getConnectionData().getConnection().getUrl();
            if (url != null && url.equals(cachedUrl)) {
               return cached.getProvider();
            }
         }
         return null;
      }

      /**
       * Splits the interfaces into aggregatable ones and those listed in
       * #interfacesToIgnore, which are stored as non aggregatable.
       */
      void createConnectedApiSvc(ApiService apiService, Collection<String> ifaces,
                                 ApiProvider provider) {

         // For example, interfaces {a, b} with ignore list {b} yield aggregable {a} and
         // nonAggregable {b}, and both sets are kept on the ConnectedApiService.
         Set<String> aggregable = new HashSet<String>();
         Set<String> nonAggregable = new HashSet<String>();

         for (String svc : ifaces) {
            if (interfacesToIgnore.contains(svc)) {
               nonAggregable.add(svc);
            } else {
               aggregable.add(svc);
            }
         }

         LOGGER.debug("Loaded interfaces, service = {0}, interfaces={1}",
                      apiService.getServiceId(), ifaces);
         addToResult(new ConnectedApiService(apiService, provider, aggregable, nonAggregable));
      }

      ApiService toApiService(ProviderConnection provider) {
         String providerId = ProviderConnectionParser.getProviderIdFieldValue(provider);
         ApiConnection connection = new ApiConnection();
         URI url = provider.getUrl();
         connection.setUrl(url.toString());
         // The URL scheme must equal, ignoring case, the value mapped for "vapi.json.http". A null
         // scheme also fails, and the exception is caught in createFromProviderConnections.
         if (!ApiConnection.SUPPORTED_PROTOCOLS_MAP.get("vapi.json.http").equalsIgnoreCase(url.getScheme())) {
            throw new RuntimeException("Unsupported protocol " + url.getScheme()
                                       + " for provider " + providerId);
         }
         connection.setProtocol("vapi.json.http");
         connection.setSource("file");
         connection.setName(providerId);

         // Configured providers carry no metadata sources.
         Collection<MetadataSource> sources = Collections.emptyList();
         String externalId = getExternalId(provider);
         return new ApiService(providerId, connection, sources, externalId);
      }

      /**
       * Get external identifier for the given provider.
       *
       * @param provider provider
       * @return external identifier
       */
      String getExternalId(ProviderConnection provider) {
          String bean = provider.getExternalIdentifierBean();
          // A missing or empty bean name, or a failed lookup below, yields an empty external id,
          // so the provider is still registered.
          if (bean == null || bean.isEmpty()) {
              return "";
          }
          try {
              // A bean that is missing or not a String throws here and is handled by the catch
              // below.
              return (String)this.context.getBean(bean, String.class);
          } catch (RuntimeException e) {
              String providerId = ProviderConnectionParser.getProviderIdFieldValue(provider);
              LOGGER.error(e, "Unable to get bean {0} for provider {1} ", bean, providerId);
              collector.yellow("com.vmware.vapi.endpoint.provider.invalidConfigFile", providerId);
              return "";
          }
      }

      void addToResult(ConnectedApiService svc) {
         String serviceId = svc.getConnectionData().getServiceId();

         Set<String> interfaces = svc.getServices();
         // For example, if ifacesSet holds {x, y} and the service offers {y, z}, the intersection
         // {y} causes the whole service to be skipped, including z, and ifacesSet stays unchanged.
         if (Collections.disjoint(interfaces, ifacesSet)) {
            LOGGER.debug("Adding service: {0}", serviceId);
            ifacesSet.addAll(interfaces);
            result.put(serviceId, svc);
         } else {
            Set<String> intersection = new HashSet<String>(interfaces);
            intersection.retainAll(ifacesSet);
            LOGGER.warn("Skipping service {0} due to conflicting interfaces. "
                        + "The conflicting interfaces are: {1}",
                        serviceId, intersection);
            collector.yellow("com.vmware.vapi.endpoint.conflictingInterfacesFound",
                             serviceId, intersection);
         }
      }
   }

   public void setProviderFactory(VApiProviderFactory providerFactory) {
      this.providerFactory = providerFactory;
   }

   public void setHealthStatusCollector(HealthStatusCollector collector) {
      this.collector = collector;
   }

   public void setInterfacesToIgnore(Set<String> interfacesToIgnore) {
      this.interfacesToIgnore = interfacesToIgnore;
   }

   public void setInterfaceLoader(InterfaceLoader interfaceLoader) {
      this.interfaceLoader = interfaceLoader;
   }

   public void setProviderConnections(Collection<ProviderConnection> providerConnections) {
      this.providerConnections = providerConnections;
   }

   /**
    * Retrieves the information about the registered vAPI providers and associates them with the corresponding
    * API service instances.
    * <p>
    * When the interfaces of a service cannot be retrieved, the entry for that service from the
    * previousInvocationResult map is used instead, so it may be out of date.
    *
    * @param context
    *           to load things from
    * @param previousInvocationResult
    *           map that contains interfaces from previous invocation. The argument is
    *           used only when certain circumstances occur.
    * @return The ConnectedApiService items map. The map is used in order to determine what
    *         endpoint's component handles the requests for a certain interface.
    */
   public Map<String, ConnectedApiService>
      createConnections(GenericApplicationContext context,
                        Map<String, ConnectedApiService> previousInvocationResult) {
      LOGGER.trace("createInterfaceMap called.");
      // Each call builds a new accumulator, so ifacesSet and result never carry over between
      // calls.
      CreateInterfacesAccumulator accumulator = new CreateInterfacesAccumulator(context, previousInvocationResult);
      return accumulator.createResult();
   }
}
