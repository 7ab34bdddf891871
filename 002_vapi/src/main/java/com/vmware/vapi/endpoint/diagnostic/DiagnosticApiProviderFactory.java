package com.vmware.vapi.endpoint.diagnostic;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.stats2.AgentData;
import com.vmware.vapi.stats2.Counter;
import com.vmware.vapi.stats2.RoutedRequestsCounter;
import com.vmware.vapi.stats2.ServiceTracker;
import com.vmware.vapi.stats2.StatisticsApiProvider;

import java.lang.reflect.Field;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * Factory class to create {@link DiagnosticApiProvider}.
 */
public class DiagnosticApiProviderFactory implements InitializingBean {
   private static final Logger LOGGER = Logger.get(DiagnosticApiProviderFactory.class);

   private boolean diagnosticEnabled;
   private DiagnosticLogger diagnosticLogger;
   private DiagnosticHelper diagnosticHelper;

   /**
    * Conditionally create a {@link ApiProvider} that will carry out diagnostics on the enclosed
    * operation. If diagnostics are disabled, the same provider that is passed is returned.
    *
    * @param providerToWrap Existing provider that we might want to wrap.
    * @param key Key that should be used in metrics collection in the event a wrapped {@link ApiProvider} is
    *            created.
    * @return Provider may or may not wrap the supplied one, depending on the diagnostics setting.
    */
   public ApiProvider createDiagnosticProxyIfNeeded(ApiProvider providerToWrap,
                                                    String key) {
      // Wrapping depends only on the configured flag. With diagnostics off, the caller gets back
      // the very same instance.
      if (diagnosticEnabled) {
         LOGGER.trace("Diagnostics is enabled - creating diagnostic proxy with key {0}", key);
         return new DiagnosticApiProvider(providerToWrap, diagnosticLogger, key, diagnosticHelper);
      } else  {
         LOGGER.trace("Diagnostics is disabled - skipping diagnostic proxy with key {0}", key);
         return providerToWrap;
      }
   }

   /**
    * Conditionally create a {@link StatisticsApiProvider} that will store statistics on the enclosed operation.
    * If the {@code enable.staging.telemetry} system property is not set to true, the same provider that is
    * passed is returned.
    *
    * @param providerToWrap Provider to wrap with the statistics collector.
    * @param serviceTracker Component that tracks operation information in the application. @see {@link ServiceTracker}
    * @param agentCounter Agent statistics.
    * @param routedRequestsCounter The routed request counter.
    * @return Provider may or may not wrap the supplied one, depending on the telemetry setting.
    */
   public ApiProvider createTelemetryProviderIfNeeded(ApiProvider providerToWrap,
                                                      ServiceTracker serviceTracker,
                                                      Counter<AgentData> agentCounter,
                                                      RoutedRequestsCounter routedRequestsCounter) {
      // Boolean.getBoolean reads a JVM system property, not the configured properties, and
      // re-reads it on every call. Only "true" in any letter case enables it.
      if (Boolean.getBoolean("enable.staging.telemetry")) {
         return new StatisticsApiProvider(
               providerToWrap, serviceTracker, agentCounter, routedRequestsCounter);
      }
      return providerToWrap;
   }

   public void setDiagnosticHelper(DiagnosticHelper diagnosticHelper) {
      this.diagnosticHelper = diagnosticHelper;
   }

   public void setDiagnosticEnabled(boolean diagnosticEnabled) {
      this.diagnosticEnabled = diagnosticEnabled;
   }

   public void setDiagnosticLogger(DiagnosticLogger diagnosticLogger) {
      this.diagnosticLogger = diagnosticLogger;
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // Every declared field, including the static LOGGER, must be non-null once the setters have
      // run. The primitive flag is boxed and always passes, so in effect only the logger and the
      // helper are checked.
      for (Field f : this.getClass().getDeclaredFields()) {
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }
}
