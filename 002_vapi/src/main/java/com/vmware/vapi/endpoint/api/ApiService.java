package com.vmware.vapi.endpoint.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * An API service: its id, the connection to its provider, its metadata sources and the id
 * it has outside the endpoint (e.g. in the lookup service). Equality covers all four, so a
 * rebuild that finds the same services reports no change.
 */
public class ApiService {

   private final String serviceId;
   private final ApiConnection connection;
   private final Collection<MetadataSource> sources;
   private final String externalId;

   public ApiService(String serviceId, ApiConnection connection,
                     Collection<MetadataSource> sources) {
      this(serviceId, connection, sources, "");
   }

   public ApiService(String serviceId, ApiConnection connection,
                     Collection<MetadataSource> sources, String externalId) {
      this.serviceId = serviceId;
      this.connection = connection;
      this.sources = (sources == null) ? null
            : Collections.unmodifiableList(new ArrayList<MetadataSource>(sources));
      this.externalId = externalId;
   }

   public String getServiceId() {
      return serviceId;
   }

   public ApiConnection getConnection() {
      return connection;
   }

   public Collection<MetadataSource> getSources() {
      return sources;
   }

   public String getExternalId() {
      return externalId;
   }

   /**
    * The distinct metadata sets named by the sources, in source order.
    */
   public Set<String> getMetadataSets() {
      Set<String> sets = new LinkedHashSet<String>();
      if (sources != null) {
         for (MetadataSource source : sources) {
            sets.add(source.getSet());
         }
      }
      return sets;
   }

   @Override
   public int hashCode() {
      return Objects.hash(serviceId, connection, sources, externalId);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      ApiService other = (ApiService) obj;
      return Objects.equals(serviceId, other.serviceId)
            && Objects.equals(connection, other.connection)
            && Objects.equals(sources, other.sources)
            && Objects.equals(externalId, other.externalId);
   }

   @Override
   public String toString() {
      return "ApiService [serviceId=" + serviceId + ", connection=" + connection
            + ", sources=" + sources + ", externalId=" + externalId + "]";
   }
}
