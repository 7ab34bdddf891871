package com.vmware.vcenter.common.util.concurrent.impl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread pool whose threads are named with a prefix and a number
 */
public class ThreadPoolExecutor extends java.util.concurrent.ThreadPoolExecutor {

   /**
    * @param threadNamePrefix prefix of the thread names
    * @param coreNumThreads core pool size
    * @param maxNumThreads max thread pool size
    * @param threadKeepAliveSecs thread keep alive time in seconds
    * @param queueSize capacity of the task queue
    */
   public ThreadPoolExecutor(String threadNamePrefix, int coreNumThreads, int maxNumThreads,
         int threadKeepAliveSecs, int queueSize) {
      this(threadNamePrefix, coreNumThreads, maxNumThreads, threadKeepAliveSecs,
            new LinkedBlockingQueue<Runnable>(queueSize), new ThreadFactory() {
               @Override
               public Thread newThread(Runnable r) {
                  return new Thread(r);
               }
            });
   }

   /**
    * @param threadNamePrefix prefix of the thread names
    * @param coreNumThreads core pool size
    * @param maxNumThreads max thread pool size
    * @param threadKeepAliveSecs thread keep alive time in seconds
    * @param queue the task queue
    * @param threadFactory makes the threads, which are then renamed with the prefix
    */
   public ThreadPoolExecutor(final String threadNamePrefix, int coreNumThreads, int maxNumThreads,
         int threadKeepAliveSecs, BlockingQueue<Runnable> queue, final ThreadFactory threadFactory) {
      super(coreNumThreads, maxNumThreads, threadKeepAliveSecs, TimeUnit.SECONDS, queue,
            new ThreadFactory() {
               private final AtomicInteger count = new AtomicInteger();

               @Override
               public Thread newThread(Runnable r) {
                  Thread thread = threadFactory.newThread(r);
                  thread.setName(threadNamePrefix + count.incrementAndGet());
                  return thread;
               }
            });
   }
}
