/* Stand-in for the maker's API runtime (usage statistics): only what this project calls. */
package com.vmware.vapi.stats2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts calls by user agent.
 *
 * @param <T> the per-agent record handed out
 */
public class Counter<T> {

   private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();

   public void count(String userAgent) {
      counts.computeIfAbsent(String.valueOf(userAgent), k -> new AtomicLong()).incrementAndGet();
   }

   /**
    * The counts since the last call, one record per user agent; the counts start again at zero.
    */
   @SuppressWarnings("unchecked")
   public synchronized List<T> resetAndGet() {
      List<T> result = new ArrayList<>();
      for (String agent : new ArrayList<>(counts.keySet())) {
         AtomicLong count = counts.remove(agent);
         result.add((T) new AgentData(agent, count.get()));
      }
      return result;
   }
}
