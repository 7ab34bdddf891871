/*
 * Checks how the activity callbacks answer a vAPI async context. A result is stored as is, and a
 * failure is converted through ErrorUtil. A vAPI error is passed on unchanged, and a
 * transformation that throws is answered as an error. Each test completes a SettableFuture, then
 * reads what RecordingContext captured.
 */
package com.vmware.vcenter.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unsupported;

import java.io.FileNotFoundException;

import org.junit.jupiter.api.Test;

class ActivityFutureCallbackTest {

   /** Records what a provider's operation answers. */
   static class RecordingContext<T> extends AsyncContext<T> {
      /**
       * Each field keeps only the last value given, so a null field means that answer was never
       * set.
       */
      T result;
      RuntimeException error;

      @Override
      public InvocationContext getInvocationContext() {
         return new InvocationContext(new ExecutionContext());
      }

      @Override
      public void setResult(T result) {
         this.result = result;
      }

      @Override
      public void setError(RuntimeException error) {
         this.error = error;
      }
   }

   /**
    * Every throwable the converter sees becomes a NotFound whose {0} is the throwable's message,
    * e.g. FileNotFoundException("disk.vmdk") gives "File disk.vmdk is missing".
    */
   private final ErrorUtil errorUtil = ErrorUtil.createErrorUtil(
         t -> VapiErrorBuilder.build(NotFound.class, "File {0} is missing", t.getMessage()));

   @Test
   void answersWithTheResult() {
      RecordingContext<String> context = new RecordingContext<>();
      SettableFuture<String> future = SettableFuture.create();
      // The assertions right after set rely on the callback running on the thread that completes
      // the future.
      Futures.addCallback(future, new ActivityFutureCallback<>(context, errorUtil));

      future.set("vm-42");

      assertEquals("vm-42", context.result);
      assertNull(context.error);
   }

   @Test
   void answersAFailureWithTheConvertedApiError() {
      RecordingContext<String> context = new RecordingContext<>();
      SettableFuture<String> future = SettableFuture.create();
      Futures.addCallback(future, new ActivityFutureCallback<>(context, errorUtil));

      future.setException(new FileNotFoundException("disk.vmdk"));

      NotFound error = (NotFound) context.error;
      assertEquals("File disk.vmdk is missing", error.getMessages().get(0).getDefaultMessage());
      ErrorValue value = error._getDataValue();
      // Checks that the error's data value carries the standard NotFound name as well as the
      // message.
      assertEquals("com.vmware.vapi.std.errors.not_found", value.getName());
   }

   @Test
   void passesApiErrorsThroughUnconverted() {
      RecordingContext<String> context = new RecordingContext<>();
      SettableFuture<String> future = SettableFuture.create();
      Futures.addCallback(future, new ActivityFutureCallback<>(context, errorUtil));
      Unsupported unsupported = new Unsupported();

      future.setException(unsupported);

      // assertSame: the test expects ErrorUtil to hand a vAPI standard error back as the same
      // instance rather than convert it to NotFound.
      assertSame(unsupported, context.error);
   }

   @Test
   void reportsAFailedTransformationAsError() {
      RecordingContext<Integer> context = new RecordingContext<>();
      SettableFuture<String> future = SettableFuture.create();
      Futures.addCallback(future, new ActivityFutureResultCallback<Integer, String>(context, errorUtil,
            result -> Integer.valueOf(result)));

      // Integer.valueOf throws NumberFormatException, which onSuccess catches as a
      // RuntimeException and passes to onFailure, so setResult is never reached.
      future.set("not a number");

      assertNull(context.result);
      assertTrue(context.error instanceof NotFound);
   }
}
