/* Stand-in for the maker's API runtime (API metadata): only what this project calls. */
package com.vmware.vapi.metadata;

import java.util.List;
import java.util.Map;

/**
 * An operation of a service: its id, its parameters, its authentication schemes and its
 * annotations (name to annotation elements).
 */
public class OperationInfo {

   private final String serviceIdentifier;
   private final String identifier;
   private final List<FieldInfo> parameters;
   private final List<AuthenticationScheme> authenticationScheme;
   private final Map<String, Map<String, String>> annotations;

   public OperationInfo(String serviceIdentifier, String identifier, List<FieldInfo> parameters,
                        List<AuthenticationScheme> authenticationScheme,
                        Map<String, Map<String, String>> annotations) {
      this.serviceIdentifier = serviceIdentifier;
      this.identifier = identifier;
      this.parameters = parameters;
      this.authenticationScheme = authenticationScheme;
      this.annotations = annotations;
   }

   public String getServiceIdentifier() {
      return serviceIdentifier;
   }

   public String getIdentifier() {
      return identifier;
   }

   public List<FieldInfo> getParameters() {
      return parameters;
   }

   public List<AuthenticationScheme> getAuthenticationScheme() {
      return authenticationScheme;
   }

   /**
    * The elements of the named annotation, or null when the operation has no such annotation.
    */
   public Map<String, String> getAnnotation(String name) {
      return annotations.get(name);
   }

   @Override
   public String toString() {
      return serviceIdentifier + "." + identifier;
   }
}
