/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.route.impl;

import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.rest.dispatch.MappingRule;
import com.vmware.vapi.rest.metadata.RestMethodMetadata;

import java.util.Collections;
import java.util.List;

/**
 * Matches the operations the routing metadata does not map, and gives them no routes: they
 * stay reachable only by their verb.
 */
public class VerbOnlyFilterRule implements MappingRule {

   private final AnnotationMappingRule annotations = new AnnotationMappingRule();

   @Override
   public boolean match(OperationInfo methodInfo) {
      return !annotations.match(methodInfo);
   }

   @Override
   public List<RestMethodMetadata> buildRestMethodMetadata(OperationInfo methodInfo) {
      return Collections.emptyList();
   }
}
