/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.dispatch;

/**
 * The HTTP method and URI template (e.g. {@code /vcenter/vm/{vm}}) of a REST route.
 */
public class RestRequestTemplate {

   private final String uriTemplate;
   private final String httpMethod;

   public RestRequestTemplate(String uriTemplate, String httpMethod) {
      this.uriTemplate = uriTemplate;
      this.httpMethod = httpMethod;
   }

   public String getUriTemplate() {
      return uriTemplate;
   }

   public String getHttpMethod() {
      return httpMethod;
   }

   @Override
   public String toString() {
      return httpMethod + " " + uriTemplate;
   }
}
