/* Stand-in for the maker's API runtime (usage statistics): only what this project calls. */
package com.vmware.vapi.stats2;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts calls routed to other providers.
 */
public class RoutedRequestsCounter {

   private final AtomicLong routed = new AtomicLong();

   public void count() {
      routed.incrementAndGet();
   }

   public RoutedRequestsCount resetAndGet() {
      return new RoutedRequestsCount(routed.getAndSet(0));
   }
}
