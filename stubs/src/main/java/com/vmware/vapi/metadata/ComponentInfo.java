/* Stand-in for the maker's API runtime (API metadata): only what this project calls. */
package com.vmware.vapi.metadata;

import java.util.Set;

/**
 * A component: its id, the fingerprint of its metadata and its packages.
 */
public class ComponentInfo {

   private final String identifier;
   private final String fingerprint;
   private final Set<PackageInfo> packages;

   public ComponentInfo(String identifier, String fingerprint, Set<PackageInfo> packages) {
      this.identifier = identifier;
      this.fingerprint = fingerprint;
      this.packages = packages;
   }

   public String getIdentifier() {
      return identifier;
   }

   public String getFingerprint() {
      return fingerprint;
   }

   public Set<PackageInfo> getPackages() {
      return packages;
   }
}
