package com.vmware.activity.toolkit.simple.executor;

import com.vmware.activity.toolkit.simple.SimpleActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Holds back activities whose throttle key already has its maximum of running activities (see
 * {@code SimpleActivity.ThrottleInfo}) until one of them completes.
 * 
 */
public class ActivityThrottleController {

   private final Map<String, Set<SimpleActivityRuntime<?>>> running = new HashMap<String, Set<SimpleActivityRuntime<?>>>();
   private final Map<String, Queue<SimpleActivityRuntime<?>>> held = new HashMap<String, Queue<SimpleActivityRuntime<?>>>();
   private int throttledCount;

   /**
    * Counts the activity as running under its key if there is room, else holds it back.
    * 
    * @return {@code true} if the activity is held back
    */
   public synchronized boolean throttle(final SimpleActivityRuntime<?> activityRuntime) {
      final SimpleActivity.ThrottleInfo throttleInfo = activityRuntime.getActivity().getThrottleInfo();
      if (throttleInfo == null || !throttleInfo.isThrottled()) {
         return false;
      }
      final Set<SimpleActivityRuntime<?>> runningForKey =
            this.running.computeIfAbsent(throttleInfo.getKey(), k -> new HashSet<SimpleActivityRuntime<?>>());
      if (runningForKey.size() < throttleInfo.getMaxCount()) {
         runningForKey.add(activityRuntime);
         return false;
      }
      this.held.computeIfAbsent(throttleInfo.getKey(), k -> new LinkedList<SimpleActivityRuntime<?>>())
            .add(activityRuntime);
      this.throttledCount++;
      return true;
   }

   public synchronized void markComplete(final SimpleActivityRuntime<?> activityRuntime) {
      final String key = throttleKey(activityRuntime);
      final Set<SimpleActivityRuntime<?>> runningForKey = key == null ? null : this.running.get(key);
      if (runningForKey != null && runningForKey.remove(activityRuntime) && runningForKey.isEmpty()) {
         this.running.remove(key);
      }
   }

   /**
    * @return the first activity held back under the key of the given one, no longer held, or {@code null}
    */
   public synchronized SimpleActivityRuntime<?> fetchNext(final SimpleActivityRuntime<?> activityRuntime) {
      final String key = throttleKey(activityRuntime);
      final Queue<SimpleActivityRuntime<?>> heldForKey = key == null ? null : this.held.get(key);
      if (heldForKey == null) {
         return null;
      }
      final SimpleActivityRuntime<?> next = heldForKey.remove();
      if (heldForKey.isEmpty()) {
         this.held.remove(key);
      }
      this.throttledCount--;
      return next;
   }

   public synchronized int getThrottledCount() {
      return this.throttledCount;
   }

   public synchronized void clear() {
      this.running.clear();
      this.held.clear();
      this.throttledCount = 0;
   }

   private static String throttleKey(final SimpleActivityRuntime<?> activityRuntime) {
      final SimpleActivity.ThrottleInfo throttleInfo = activityRuntime.getActivity().getThrottleInfo();
      return throttleInfo == null || !throttleInfo.isThrottled() ? null : throttleInfo.getKey();
   }
}
