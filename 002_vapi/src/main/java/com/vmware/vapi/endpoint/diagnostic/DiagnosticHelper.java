package com.vmware.vapi.endpoint.diagnostic;

import java.text.MessageFormat;

/**
 * A wrapper class for common operations involving diagnostic keys.
 *
 * There's a dependency between DiagnosticStateBuilder and DiagnosticApiProviderFactory
 * on the format of the key used in diagnostic collection. Both of these must use keys
 * with the same formatting to work properly, so any key-generation methods should be placed here.
 */
public class DiagnosticHelper {
   private static final String DIAGNOSTIC_LOGGER_FORMAT =
         "vApiEndpoint.performance:service={0},method={1},phase={2}";
   private static final String DIAGNOSTIC_LOGGER_FORMAT_BUILDERS =
         "vApiEndpoint.builder:builder={0}";

   /**
    * Generate a key (the m-bean name) for the functional region of the application running methods
    * on a particular operation.
    *
    * @param key this component's general area of jurisdiction.
    * @param service the service that this operation is being run on.
    * @param operation the operation that is being run.
    * @return a string that is appropriate to be used as an M-Bean name.
    */
   public String generateOperationLoggingKey(String key, String service, String operation) {
      // The key fills the phase slot, not the first one: key "x", service "s", operation "o" gives
      // "vApiEndpoint.performance:service=s,method=o,phase=x". The result is used as a JMX object
      // name, so parts containing ',' or '=' make it invalid.
      return MessageFormat.format(DIAGNOSTIC_LOGGER_FORMAT, service, operation, key);
   }

   /**
    * Generate a key for a builder registered with this application.
    *
    * @param builderName the name of the builder to be measured.
    * @return the key for the builder to be measured.
    */
   public String generateBuilderLoggingKey(String builderName) {
      // For example, "diagnostic-state-builder" gives
      // "vApiEndpoint.builder:builder=diagnostic-state-builder".
      return MessageFormat.format(DIAGNOSTIC_LOGGER_FORMAT_BUILDERS, builderName);
   }
}
