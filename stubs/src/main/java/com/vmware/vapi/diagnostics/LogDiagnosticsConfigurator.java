/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.diagnostics;

import java.util.Collection;
import java.util.Map;

/**
 * Puts a call's diagnostic values into the logging context of the current thread and takes
 * them out again.
 */
public interface LogDiagnosticsConfigurator {

   void configureContext(Map<String, String> diagnosticContext);

   void cleanUpContext(Collection<String> keys);
}
