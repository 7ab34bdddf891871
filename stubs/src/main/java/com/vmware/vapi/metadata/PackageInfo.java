/* Stand-in for the maker's API runtime (API metadata): only what this project calls. */
package com.vmware.vapi.metadata;

import java.util.Set;

/**
 * A package of a component and its services.
 */
public class PackageInfo {

   private final String identifier;
   private final Set<ServiceInfo> services;

   public PackageInfo(String identifier, Set<ServiceInfo> services) {
      this.identifier = identifier;
      this.services = services;
   }

   public String getIdentifier() {
      return identifier;
   }

   public Set<ServiceInfo> getServices() {
      return services;
   }
}
