/*
 * Records per-operation diagnostic samples for REST calls: request size, deserialization time and
 * serialization time. Each callback asks the helper for a logging key built from a fixed metric
 * name plus the interface and method names, then hands one value to the logger's sample method.
 * Both collaborators come in through setters and are checked in afterPropertiesSet, so the setters
 * must run before any callback.
 */
package com.vmware.vapi.rest.configuration;

import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.endpoint.diagnostic.DiagnosticHelper;
import com.vmware.vapi.endpoint.diagnostic.DiagnosticLogger;
import com.vmware.vapi.rest.servlet.RestServletEventListener;

import java.lang.reflect.Field;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * Implements the handling of the request and sample performance data
 */
public class RestServletDiagnosticLogger
      implements RestServletEventListener, InitializingBean {

   /**
    * Metric names that generateOperationLoggingKey combines with the interface and method names,
    * so each operation gets its own keys.
    */
   private static final String REST_DESERIALIZATION_TIME =
         "restDeserializationTime";
   private static final String REST_SERIALIZATION_TIME =
         "restSerializationTime";
   private static final String REST_REQUEST_SIZE =
         "restRequestSize";

   private DiagnosticHelper diagnosticHelper;
   private DiagnosticLogger diagnosticLogger;

   public void setDiagnosticHelper(final DiagnosticHelper diagnosticHelper) {
      this.diagnosticHelper = diagnosticHelper;
   }

   public void setDiagnosticLogger(final DiagnosticLogger diagnosticLogger) {
      this.diagnosticLogger = diagnosticLogger;
   }

   @Override
   public void onRequestCame(MethodIdentifier methodIdentifier,
         int contentLength) {
      final String requestSizeLoggingKey =
            diagnosticHelper.generateOperationLoggingKey(REST_REQUEST_SIZE,
                  methodIdentifier.getInterfaceIdentifier().getName(),
                  methodIdentifier.getName());
      // A negative length, such as -1, is sampled as 0, so the size metric never goes below zero.
      diagnosticLogger.sample(requestSizeLoggingKey,
            (contentLength < 0) ? 0L : contentLength);
   }

   @Override
   public void onDeserializationEnded(MethodIdentifier methodIdentifier,
         long duration) {
      final String deserializationKey =
            diagnosticHelper.generateOperationLoggingKey(REST_DESERIALIZATION_TIME,
                  methodIdentifier.getInterfaceIdentifier().getName(),
                  methodIdentifier.getName());
      diagnosticLogger.sample(deserializationKey, duration);
   }

   @Override
   public void onSerializationEnded(MethodIdentifier methodIdentifier,
         long duration) {
      final String serializationKey =
            diagnosticHelper.generateOperationLoggingKey(REST_SERIALIZATION_TIME,
                  methodIdentifier.getInterfaceIdentifier().getName(),
                  methodIdentifier.getName());
      diagnosticLogger.sample(serializationKey, duration);
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // Declared fields include the static constants, which are never null. So the check
      // effectively fails, with a NullPointerException naming the field, only when a setter was
      // not called.
      Field[] declaredFields = this.getClass().getDeclaredFields();
      for (Field f : declaredFields) {
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }
}
