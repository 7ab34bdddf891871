/*
 * Measures how long each decorated invocation takes to finish and logs the slow ones. invoke wraps
 * the caller's handle in a LoggerHandle, whose clock starts when it is created just before the
 * call is forwarded. When the decorated provider reports a result or an error, the handle first
 * passes it on to the caller's handle and then logs the elapsed milliseconds at error or warn
 * level, depending on the two thresholds.
 */
package com.vmware.vapi.endpoint.vapi.interposers;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.endpoint.common.TimeHelper;
import com.vmware.vapi.endpoint.log.Logger;

/**
 * Interposer that provides time duration logging functionality for API requests.
 *
 * A warning or an error is logged for requests for which processing takes
 * more than the configured thresholds.
 *
 */
public class RequestDurationLogProvider extends DecoratorApiProvider {
   private Logger logger = Logger.get(RequestDurationLogProvider.class);

   /**
    * Thresholds are in milliseconds, and the constructor replaces both defaults with its
    * arguments.
    */
   private int warnThreshold = 5_000;
   private int errThreshold = 10_000;

   public RequestDurationLogProvider(ApiProvider decoratedProvider,
         int warnThresholdMs,
         int errThresholdMs) {
      super(decoratedProvider);
      this.warnThreshold = warnThresholdMs;
      this.errThreshold = errThresholdMs;
   }

   @Override
   public void invoke(String serviceId, String operationId,
                      DataValue input, ExecutionContext ctx,
                      AsyncHandle<MethodResult> asyncHandle) {
      // A new handle for each call gives every request its own start time and ids, so concurrent
      // requests never share timing state.
      LoggerHandle logHandle = new LoggerHandle(asyncHandle, serviceId,
                                                operationId);
      super.invoke(serviceId, operationId, input, ctx, logHandle);
   }

   /**
    * logDuration reaches the logger through this getter, so a logger installed with setLogger or
    * by a subclass override receives the slow-operation messages.
    */
   protected Logger getLogger() {
      return this.logger;
   }

   protected void setLogger(Logger logger) {
      this.logger = logger;
   }

   private class LoggerHandle extends AsyncHandle<MethodResult> {

      private final AsyncHandle<MethodResult> decoratedHandle;
      private String serviceId;
      private String operationId;
      /**
       * The start time is captured at construction. The measured span therefore runs from just
       * before forwarding to the moment the result or error arrives, and it includes the time the
       * caller's handle spends processing it.
       */
      private long start = TimeHelper.elapsedTimeMillis();

      LoggerHandle(AsyncHandle<MethodResult> decoratedHandle, String serviceId,
            String operationId) {
         super();
         this.decoratedHandle = decoratedHandle;
         this.serviceId = serviceId;
         this.operationId = operationId;
      }

      @Override
      public void updateProgress(DataValue progress) {
         decoratedHandle.updateProgress(progress);
      }

      @Override
      public void setResult(MethodResult result) {
         // The caller receives the result first, and the duration is logged only afterwards.
         decoratedHandle.setResult(result);
         logDuration();
      }

      @Override
      public void setError(RuntimeException error) {
         decoratedHandle.setError(error);
         logDuration();
      }

      void logDuration() {
         long duration = TimeHelper.elapsedTimeMillis() - start;
         String errMsgFormat = "Slow operation."
                             + " Request to service: %1$s, operation: %2$s took %3$s ms";
         String errMsg = String.format(errMsgFormat, serviceId, operationId, duration);
         // The error threshold is checked first, so a call over both thresholds gets a single
         // error-level line. Both bounds are strict: with 5000 and 10000, a 7000 ms call warns, a
         // 12000 ms call logs an error, and a call of exactly 5000 ms logs nothing.
         if (duration > errThreshold) {
            getLogger().error(errMsg);
         } else if (duration > warnThreshold) {
            getLogger().warn(errMsg);
         }
      }
   }
}
