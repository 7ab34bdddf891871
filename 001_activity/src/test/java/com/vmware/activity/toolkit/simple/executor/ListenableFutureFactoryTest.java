/*
 * Checks that the joined future from ListenableFutureFactory stays open while any input is still
 * pending, no matter how the other inputs ended.
 */
package com.vmware.activity.toolkit.simple.executor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.TimeFuture;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ListenableFutureFactoryTest {

   @Test
   void joinedFutureWaitsForAllWhateverTheirOutcome() throws Exception {
      CompletableFuture<String> pending = new CompletableFuture<>();
      CompletableFuture<String> failed = new CompletableFuture<>();
      failed.completeExceptionally(new IllegalStateException("failed"));
      FutureTask<String> cancelled = new FutureTask<>(() -> "never");
      cancelled.cancel(true);
      TimeFuture delay = new TimeFuture(50);

      ListenableFuture<?> joined = new ListenableFutureFactory()
            .toListenableFuture(Arrays.<Future<?>> asList(pending, failed, cancelled, delay));
      delay.get(5, TimeUnit.SECONDS);
      // The failed and cancelled futures are already done, and delay has just been waited for, so
      // only pending can keep the joined future open here.
      assertFalse(joined.isDone());

      pending.complete("done");
      // Completing the last open input lets the joined future finish, and get returns rather than
      // throwing even though one input failed.
      joined.get(5, TimeUnit.SECONDS);
      assertTrue(joined.isDone());
   }
}
