/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.cis.util;

import java.util.function.Supplier;

/**
 * Holds a value loaded by a supplier: loaded on first use, and loaded again on
 * {@link #refresh()} unless the last load is more recent than the refresh delay.
 */
public class RefreshableCache<T> {

   private final Supplier<T> supplier;
   private final long refreshDelayMs;
   private T value;
   private long loadedAt;

   public RefreshableCache(Supplier<T> supplier, long refreshDelayMs) {
      this.supplier = supplier;
      this.refreshDelayMs = refreshDelayMs;
   }

   public synchronized T get() {
      if (value == null) {
         load();
      }
      return value;
   }

   public synchronized void refresh() {
      if (value == null || System.currentTimeMillis() - loadedAt >= refreshDelayMs) {
         load();
      }
   }

   private void load() {
      value = supplier.get();
      loadedAt = System.currentTimeMillis();
   }
}
