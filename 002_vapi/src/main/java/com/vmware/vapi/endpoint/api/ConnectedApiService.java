/*
 * Pairs an API service's connection data with its live provider and two read-only sets of
 * interface names. Equality and hashing cover all four, though toString leaves the provider out.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.core.ApiProvider;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * An API service with an open provider and the interfaces found on it: the aggregable ones,
 * routed through the endpoint's aggregator, and the non aggregable ones, kept apart.
 */
public class ConnectedApiService {

   private final ApiService connectionData;
   private final ApiProvider provider;
   private final Set<String> services;
   private final Set<String> nonAggregableServices;

   public ConnectedApiService(ApiService connectionData, ApiProvider provider,
                              Set<String> services, Set<String> nonAggregableServices) {
      this.connectionData = connectionData;
      this.provider = provider;
      // unmodifiableSet wraps rather than copies, so later changes the caller makes to the sets it
      // passed show through the getters. A null set throws NullPointerException here.
      this.services = Collections.unmodifiableSet(services);
      this.nonAggregableServices = Collections.unmodifiableSet(nonAggregableServices);
   }

   public ApiService getConnectionData() {
      return connectionData;
   }

   public ApiProvider getProvider() {
      return provider;
   }

   public Set<String> getServices() {
      return services;
   }

   public Set<String> getNonAggregableServices() {
      return nonAggregableServices;
   }

   @Override
   public int hashCode() {
      // The provider counts through its own hashCode and equals, just as the other three fields
      // do.
      return Objects.hash(connectionData, provider, services, nonAggregableServices);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      ConnectedApiService other = (ConnectedApiService) obj;
      return Objects.equals(connectionData, other.connectionData)
            && Objects.equals(provider, other.provider)
            && Objects.equals(services, other.services)
            && Objects.equals(nonAggregableServices, other.nonAggregableServices);
   }

   @Override
   public String toString() {
      // The provider is left out of the text, while equals and hashCode still count it.
      return "ConnectedApiService [connectionData=" + connectionData + ", services=" + services
            + ", nonAggregableServices=" + nonAggregableServices + "]";
   }
}
