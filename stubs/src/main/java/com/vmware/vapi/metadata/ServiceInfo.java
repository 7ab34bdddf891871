/* Stand-in for the maker's API runtime (API metadata): only what this project calls. */
package com.vmware.vapi.metadata;

import java.util.Set;

/**
 * A service and its operations.
 */
public class ServiceInfo {

   private final String identifier;
   private final Set<OperationInfo> operations;

   public ServiceInfo(String identifier, Set<OperationInfo> operations) {
      this.identifier = identifier;
      this.operations = operations;
   }

   public String getIdentifier() {
      return identifier;
   }

   public Set<OperationInfo> getOperations() {
      return operations;
   }
}
