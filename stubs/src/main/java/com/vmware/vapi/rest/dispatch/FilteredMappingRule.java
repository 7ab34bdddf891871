/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.dispatch;

import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.rest.metadata.RestMethodMetadata;

import java.util.List;
import java.util.Set;

/**
 * Applies a rule to the operations of the given services only.
 */
public class FilteredMappingRule implements MappingRule {

   private final MappingRule rule;
   private final Set<String> services;

   public FilteredMappingRule(MappingRule rule, Set<String> services) {
      this.rule = rule;
      this.services = services;
   }

   @Override
   public boolean match(OperationInfo methodInfo) {
      return services.contains(methodInfo.getServiceIdentifier()) && rule.match(methodInfo);
   }

   @Override
   public List<RestMethodMetadata> buildRestMethodMetadata(OperationInfo methodInfo) {
      return rule.buildRestMethodMetadata(methodInfo);
   }
}
