package com.vmware.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Joins the futures an activity waits for into one listenable future.
 * 
 */
public class ListenableFutureFactory {

   /**
    * @return a future that completes once every given future is done, whether it succeeded, failed or was cancelled.
    *         A plain future that is not done yet is waited for on a pool thread.
    */
   public ListenableFuture<?> toListenableFuture(final Collection<Future<?>> futures) {
      final List<ListenableFuture<?>> listenableFutures = new ArrayList<ListenableFuture<?>>();
      for (final Future<?> future : futures) {
         if (future instanceof ListenableFuture) {
            listenableFutures.add((ListenableFuture<?>) future);
         } else if (!future.isDone()) {
            listenableFutures.add(JdkFutureAdapters.listenInPoolThread(future));
         }
      }
      return Futures.successfulAsList(listenableFutures);
   }
}
