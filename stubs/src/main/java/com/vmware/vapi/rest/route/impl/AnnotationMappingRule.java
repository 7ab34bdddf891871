/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.route.impl;

import com.vmware.vapi.metadata.FieldInfo;
import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.rest.dispatch.MappingRule;
import com.vmware.vapi.rest.dispatch.RestRequestTemplate;
import com.vmware.vapi.rest.metadata.RestMethodMetadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes the operations that the routing metadata maps: a {@code RequestMapping} annotation
 * with the HTTP {@code method} and the URI template {@code value}; each template variable
 * carries the parameter of the same name.
 */
public class AnnotationMappingRule implements MappingRule {

   static final String REQUEST_MAPPING = "RequestMapping";
   private static final Pattern VARIABLE = Pattern.compile("\\{([^}]+)\\}");

   @Override
   public boolean match(OperationInfo methodInfo) {
      Map<String, String> mapping = methodInfo.getAnnotation(REQUEST_MAPPING);
      return mapping != null && mapping.get("method") != null && mapping.get("value") != null;
   }

   @Override
   public List<RestMethodMetadata> buildRestMethodMetadata(OperationInfo methodInfo) {
      Map<String, String> mapping = methodInfo.getAnnotation(REQUEST_MAPPING);
      String template = mapping.get("value");
      Map<String, String> identifiers = new HashMap<>();
      Matcher m = VARIABLE.matcher(template);
      while (m.find()) {
         String variable = m.group(1);
         for (FieldInfo parameter : methodInfo.getParameters()) {
            if (parameter.getFieldName().equals(variable)) {
               identifiers.put(variable, parameter.getFieldName());
            }
         }
      }
      return Collections.singletonList(new RestMethodMetadata(
            new RestRequestTemplate(template, mapping.get("method")), methodInfo, identifiers,
            false));
   }
}
