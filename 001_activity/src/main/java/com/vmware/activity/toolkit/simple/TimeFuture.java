/*
 * Each instance schedules set(null) on a single shared timer thread at construction; cancel first
 * removes that scheduled task and then cancels the future itself.
 */
package com.vmware.activity.toolkit.simple;

import com.google.common.util.concurrent.AbstractFuture;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * A future that completes with {@code null} once its delay has passed. Cancelling it drops the pending timer.
 * 
 */
public class TimeFuture extends AbstractFuture<Void> {

   /**
    * One daemon thread serves every TimeFuture, so the set(null) calls of all pending delays run
    * in turn on that thread.
    */
   private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemonThreads());

   private final ScheduledFuture<?> timeout;

   public TimeFuture(final long delayInMs) {
      this.timeout = timer.schedule(() -> set(null), delayInMs, TimeUnit.MILLISECONDS);
   }

   @Override
   public boolean cancel(final boolean mayInterruptIfRunning) {
      // The timer task only calls set, so it is cancelled without interrupting; if it has already
      // run, super.cancel finds the future done and returns false.
      this.timeout.cancel(false);
      return super.cancel(mayInterruptIfRunning);
   }

   private static CustomizableThreadFactory daemonThreads() {
      final CustomizableThreadFactory threadFactory = new CustomizableThreadFactory("activity-delay-");
      threadFactory.setDaemon(true);
      return threadFactory;
   }
}
