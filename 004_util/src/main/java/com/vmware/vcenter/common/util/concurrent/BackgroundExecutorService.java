package com.vmware.vcenter.common.util.concurrent;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scheduled executor for background work, such as retries; its threads are daemons, so they do
 * not keep the process alive
 */
public class BackgroundExecutorService extends ScheduledThreadPoolExecutor {

   /**
    * @param threadNamePrefix prefix of the thread names, followed by a number
    * @param corePoolSize number of threads
    */
   public BackgroundExecutorService(final String threadNamePrefix, int corePoolSize) {
      super(corePoolSize, new ThreadFactory() {
         private final AtomicInteger count = new AtomicInteger();

         @Override
         public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, threadNamePrefix + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
         }
      });
   }
}
