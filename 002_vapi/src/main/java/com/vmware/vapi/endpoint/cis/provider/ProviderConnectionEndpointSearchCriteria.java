package com.vmware.vapi.endpoint.cis.provider;

import com.vmware.vapi.endpoint.ProviderConnection;
import com.vmware.vapi.endpoint.cis.criteria.CisSearchCriteria;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is encapsulating all logic which is around discarding endpoint registrations from Lookup
 * Service if they correspond to specified in providers config file. This class is here for simplicity,
 * it could have relatively easily been part of {@link ProviderConnectionServiceSearchCriteria}.
 */
public class ProviderConnectionEndpointSearchCriteria implements CisSearchCriteria<ServiceRegistration.Endpoint> {

   private static final Logger LOGGER = Logger.get(ProviderConnectionEndpointSearchCriteria.class);

   /**
    * The providers defined in the provider configuration files.
    */
   private Map<String, List<ProviderConnection>> fileBasedProviders;
   private ProviderConnectionServiceSearchCriteria serviceSearch;

   /**
    * Construct a new search criteria.
    *
    * @param fileBasedConnections the connections configured in providers configuration files
    * @param serviceSearch the current search instance that is providing the service filtering
    */
   public ProviderConnectionEndpointSearchCriteria(Collection<ProviderConnection> fileBasedConnections, ProviderConnectionServiceSearchCriteria serviceSearch) {
      this.serviceSearch = serviceSearch;
      // Connections are grouped by lookup endpoint type, and several may share one type. A null
      // collection leaves the map empty, so every endpoint is kept.
      fileBasedProviders = new HashMap<>();
      if (fileBasedConnections != null) {
         fileBasedConnections.forEach(conn -> {
            String epType = conn.getVmwLkupEndpointType();
            List<ProviderConnection> connList = fileBasedProviders.get(epType);
            if (connList == null) {
               connList = new ArrayList<>();
               fileBasedProviders.put(epType, connList);
            }
            connList.add(conn);
         });
      }

      if (LOGGER.isTraceEnabled()) {
         LOGGER.trace("Existing endpoint types: {0}", fileBasedProviders.keySet());
      }
   }

   /**
    * This relies on serviceSearch having just been called for the service that owns ep, because
    * the product and type are read from that instance.
    */
   @Override
   public boolean meetsCriteria(ServiceRegistration.Endpoint ep) {
      List<ProviderConnection> existing = fileBasedProviders.get(ep.getEndpointType().getType());
      if (LOGGER.isTraceEnabled()) {
         LOGGER.trace("Searching for endpoint type {0}. Existing providers: {1}", ep.getEndpointType().getType(), existing);
      }
      // No file-based provider declares this endpoint type, so the registration is kept.
      if (existing == null) {
         return true;
      }
      if (LOGGER.isTraceEnabled()) {
         LOGGER.trace("Current service search is (product){0}:{1}(type)", serviceSearch.getCurrentProduct(), serviceSearch.getCurrentType());
      }
      for (ProviderConnection p : existing) {
         // An endpoint is dropped only when its endpoint type, product and type all match one file
         // provider. The current product and type must be non-null, and they stay null until the
         // service criteria has seen a service.
         if (serviceSearch.getCurrentProduct().equals(p.getVmwLkupProduct()) &&
               serviceSearch.getCurrentType().equals(p.getVmwLkupType())) {
            // skip it the service was supposedly configured via a file.
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("Endpoint {0} for service {1}:{2} already configured via file-based configuration. Skipping the Lookup Service one",
                     ep.getUrl(), serviceSearch.getCurrentProduct(), serviceSearch.getCurrentType());
            }
            return false;
         }
      }
      return true;
   }
}
