/*
 * Static factories for REST mapping rules, each call building a new rule. One wraps a
 * VerbOnlyFilterRule in a FilteredMappingRule together with the auto REST service ids; the other
 * is a plain AnnotationMappingRule.
 */
package com.vmware.vapi.endpoint.rest;

import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.rest.dispatch.FilteredMappingRule;
import com.vmware.vapi.rest.dispatch.MappingRule;
import com.vmware.vapi.rest.route.impl.AnnotationMappingRule;
import com.vmware.vapi.rest.route.impl.VerbOnlyFilterRule;

import java.util.Set;

public class RestMappingRules {
   public static MappingRule newVerbOnlyBlocker(PropertiesConfigurationHelper propsHelper, Set<String> autoRestServices) {
      return new FilteredMappingRule(new VerbOnlyFilterRule(), autoRestServices);
   }

   public static MappingRule newVerbMappingRule(PropertiesConfigurationHelper propsHelper) {
      return new AnnotationMappingRule();
   }

}
