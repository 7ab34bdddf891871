/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.diagnostics;

import java.util.Collection;
import java.util.Map;

import org.slf4j.MDC;

/**
 * Keeps the diagnostic values in the logging library's mapped diagnostic context.
 */
public class Slf4jMDCLogConfigurator implements LogDiagnosticsConfigurator {

   @Override
   public void configureContext(Map<String, String> diagnosticContext) {
      if (diagnosticContext == null) {
         return;
      }
      for (Map.Entry<String, String> e : diagnosticContext.entrySet()) {
         MDC.put(e.getKey(), e.getValue());
      }
   }

   @Override
   public void cleanUpContext(Collection<String> keys) {
      for (String key : keys) {
         MDC.remove(key);
      }
   }
}
