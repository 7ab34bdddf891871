package com.vmware.vcenter.common.util.concurrent.impl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Static factory for this package's ThreadPoolExecutor. It cannot be instantiated.
 */
public class ExecutorFactory {

   /**
    * Used only by the two-argument createExecutor.
    */
   private static final int DEFAULT_THREAD_KEEPALIVE_SECS = 60;

   /**
    * Hide the constructor of the utility class,
    * such that objects can not be constructed from outside
    */
   private ExecutorFactory() {
   }

   /**
    * Creates a {@link ThreadPoolExecutor} with a name and custom core and
    * maximum number of threads. Thread keep alive
    * time is 60 seconds (default) and the blocking queue size is set to
    * {@link Integer#MAX_VALUE}.
    *
    * @param coreNumThreads core and max thread pool size
    * @return {@link ThreadPoolExecutor}
    */
   public static ExecutorService createExecutor(final String threadNamePrefix, int coreNumThreads) {
      // Core and maximum sizes are both coreNumThreads, so the pool size is fixed. The queue
      // capacity is Integer.MAX_VALUE.
      return new ThreadPoolExecutor(
            threadNamePrefix,
            coreNumThreads,
            coreNumThreads,
            DEFAULT_THREAD_KEEPALIVE_SECS,
            Integer.MAX_VALUE);
   }

   /**
    * Creates a {@link ThreadPoolExecutor} with a name,
    * core size and maximum size number of threads,
    * thread keep alive time and a specified queue size.
    *
    * @param coreNumThreads core pool size
    * @param maxNumThreads max thread pool size
    * @param threadKeepAliveSecs thread keep alive time in seconds
    * @param queueSize the queue size
    * @return {@link ThreadPoolExecutor}
    */
   public static ExecutorService createExecutor(
            String threadNamePrefix, int coreNumThreads, int maxNumThreads, int threadKeepAliveSecs, int queueSize) {

      // All arguments are passed through unchanged; nothing is validated here.
      return new ThreadPoolExecutor(
            threadNamePrefix,
            coreNumThreads,
            maxNumThreads,
            threadKeepAliveSecs,
            queueSize);
   }

   /**
    * Creates a {@link ThreadPoolExecutor} with a name, core and maximum number of threads,
    * thread keep alive time, the given queue and thread factory.
    *
    * @param coreNumThreads core pool size
    * @param maxNumThreads max thread pool size
    * @param threadKeepAliveSecs thread keep alive time in seconds
    * @param queue some blocking queue
    * @param threadFactory thread factory instance
    * @return {@link ThreadPoolExecutor}
    */
   public static ExecutorService createExecutor(final String threadNamePrefix,
                                                int coreNumThreads,
                                                int maxNumThreads,
                                                int threadKeepAliveSecs,
                                                BlockingQueue<Runnable> queue,
                                                ThreadFactory threadFactory) {

      // The caller-supplied queue and thread factory are used as given.
      return new ThreadPoolExecutor(
            threadNamePrefix,
            coreNumThreads,
            maxNumThreads,
            threadKeepAliveSecs,
            queue,
            threadFactory);
   }
}
