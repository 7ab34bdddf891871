/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.metadata;

import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.rest.dispatch.RestRequestTemplate;

import java.util.Map;

/**
 * A REST route of an operation: its request template, the operation, which URI template
 * variables carry which parameters, and whether the ids may be of any type.
 */
public class RestMethodMetadata {

   private final RestRequestTemplate restRequestTemplate;
   private final OperationInfo methodInfo;
   private final Map<String, String> identifiers;
   private final boolean anyTypeId;

   public RestMethodMetadata(RestRequestTemplate restRequestTemplate, OperationInfo methodInfo,
                             Map<String, String> identifiers, boolean anyTypeId) {
      this.restRequestTemplate = restRequestTemplate;
      this.methodInfo = methodInfo;
      this.identifiers = identifiers;
      this.anyTypeId = anyTypeId;
   }

   public RestRequestTemplate getRestRequestTemplate() {
      return restRequestTemplate;
   }

   public OperationInfo getMethodInfo() {
      return methodInfo;
   }

   public Map<String, String> getIdentifiers() {
      return identifiers;
   }

   public boolean isAnyTypeId() {
      return anyTypeId;
   }
}
