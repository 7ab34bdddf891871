package com.vmware.vapi.endpoint.diagnostic;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;

import org.apache.commons.lang.time.StopWatch;

/**
 * An implementation of the {@link ApiProvider} interface that provides all of the
 * diagnostic functionality. It delegates all of the operations to a service
 * provider given a diagnostics.
 */
public class DiagnosticApiProvider extends DecoratorApiProvider {

   private DiagnosticLogger logger;
   private String key;
   private DiagnosticHelper helper;

   /**
    * Public constructor.
    *
    * @param decoratedProvider Provider that should be decorated
    * @param logger Logger that should be used internally.
    * @param key Key that should be used for metrics logging.
    * @param diagnosticHelper Collection of helper functions for acquiring properly-formatted keys.
    */
   public DiagnosticApiProvider(ApiProvider decoratedProvider,
                                DiagnosticLogger logger,
                                String key,
                                DiagnosticHelper diagnosticHelper) {
      super(decoratedProvider);
      this.logger = logger;
      this.key = key;
      helper = diagnosticHelper;
   }

   @Override
   public void invoke(
           String serviceId, String operationId, DataValue input,
           final ExecutionContext ctx, final AsyncHandle<MethodResult> asyncHandle) {
      // This key must match the one DiagnosticStateBuilder registers, so both are built by the
      // same helper.
      final String loggingKey = helper.generateOperationLoggingKey(key, serviceId, operationId);
      final StopWatch watch = createStopWatch(loggingKey);
      watch.start();
      // The handle is wrapped so that the watch stops when a result or error arrives, which can be
      // after invoke has returned.
      super.invoke(serviceId, operationId, input, ctx, new AsyncHandle<MethodResult>() {
         @Override
         public void updateProgress(DataValue progress) {
            asyncHandle.updateProgress(progress);
         }

         @Override
         public void setResult(MethodResult result) {
            // The caller's handle runs before the watch stops, so its handling time is included in
            // the measurement. Progress updates leave the watch running.
            asyncHandle.setResult(result);
            watch.stop();
         }

         @Override
         public void setError(RuntimeException error) {
            asyncHandle.setError(error);
            watch.stop();
         }
      });
   }

   /**
    * A key rejected with IllegalArgumentException falls back to one shared name, so an unusual
    * service or operation name is still timed instead of failing the call.
    */
   private StopWatch createStopWatch(String loggingKey) {
      try {
         return logger.createStopWatch(loggingKey);
      } catch (IllegalArgumentException ex) {
         return logger.createStopWatch("ENDPOINT:name=unknownMethod");
      }
   }
}
