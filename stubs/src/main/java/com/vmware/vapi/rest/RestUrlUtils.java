/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest;

/**
 * Helpers for REST URL templates.
 */
public class RestUrlUtils {

   /**
    * Joins URL parts with exactly one slash between them, e.g. {@code /vcenter/vm} and
    * {@code /$query} give {@code /vcenter/vm/$query}.
    */
   public String joinUrls(String base, String[] parts) {
      StringBuilder result = new StringBuilder(base);
      for (String part : parts) {
         boolean slashBefore = result.length() > 0 && result.charAt(result.length() - 1) == '/';
         boolean slashAfter = part.startsWith("/");
         if (slashBefore && slashAfter) {
            result.append(part, 1, part.length());
         } else if (!slashBefore && !slashAfter && !part.isEmpty()) {
            result.append('/').append(part);
         } else {
            result.append(part);
         }
      }
      return result.toString();
   }
}
