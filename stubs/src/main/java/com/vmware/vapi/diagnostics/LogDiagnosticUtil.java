/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.diagnostics;

import com.vmware.vapi.core.ExecutionContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The diagnostic values of a call that go into the log: its operation id.
 */
public final class LogDiagnosticUtil {

   private static final String OP_ID = "opId";

   private LogDiagnosticUtil() {
   }

   /**
    * The diagnostic values found in the call's application data.
    */
   public static Map<String, String> getDiagnosticContext(ExecutionContext ctx) {
      Map<String, String> result = new HashMap<>();
      if (ctx != null && ctx.retrieveApplicationData() != null) {
         String opId = ctx.retrieveApplicationData().getProperty(OP_ID);
         if (opId != null) {
            result.put(OP_ID, opId);
         }
      }
      return result;
   }

   /**
    * All keys {@link #getDiagnosticContext} may fill.
    */
   public static Collection<String> getDiagnosticKeys() {
      return Collections.singleton(OP_ID);
   }
}
