/* Stand-in for the maker's API runtime (usage statistics): only what this project calls. */
package com.vmware.vapi.stats2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Tracks calls, failures and time per operation.
 */
public class ServiceTracker {

   private final Map<String, AtomicLongArray> stats = new ConcurrentHashMap<>();

   public void track(String serviceId, String operationId, boolean failed, long timeMs) {
      AtomicLongArray s = stats.computeIfAbsent(serviceId + "/" + operationId,
            k -> new AtomicLongArray(3));
      s.incrementAndGet(0);
      if (failed) {
         s.incrementAndGet(1);
      }
      s.addAndGet(2, timeMs);
   }

   /**
    * The usage since the last call, one record per operation; tracking starts again.
    */
   public synchronized List<Data> resetAndGet() {
      List<Data> result = new ArrayList<>();
      for (String key : new ArrayList<>(stats.keySet())) {
         AtomicLongArray s = stats.remove(key);
         int slash = key.lastIndexOf('/');
         result.add(new Data(key.substring(0, slash), key.substring(slash + 1), s.get(0),
               s.get(1), s.get(2)));
      }
      return result;
   }
}
