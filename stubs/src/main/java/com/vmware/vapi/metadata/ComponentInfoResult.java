/* Stand-in for the maker's API runtime (API metadata): only what this project calls. */
package com.vmware.vapi.metadata;

import java.util.List;

/**
 * The metadata read for one component, or the errors that kept it from being read.
 */
public class ComponentInfoResult {

   private final ComponentInfo componentInfo;
   private final List<Exception> errors;

   public ComponentInfoResult(ComponentInfo componentInfo, List<Exception> errors) {
      this.componentInfo = componentInfo;
      this.errors = errors;
   }

   public ComponentInfo getComponentInfo() {
      return componentInfo;
   }

   public List<Exception> getErrors() {
      return errors;
   }

   @Override
   public String toString() {
      return (componentInfo != null) ? componentInfo.getIdentifier() : String.valueOf(errors);
   }
}
