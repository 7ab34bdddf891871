package com.vmware.activity.toolkit.simple;

import com.google.common.eventbus.Subscribe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries the progress of tracked activities over to the activity that owns this listener. While enabled between two
 * values, the average progress of the tracked activities is mapped into that range of the owner's progress.
 * 
 */
public class ActivityProgressListener {

   private final SimpleActivity<?> owner;
   private final Map<SimpleActivity<?>, Integer> tracked = new ConcurrentHashMap<SimpleActivity<?>, Integer>();
   private volatile boolean enabled;
   private volatile int from;
   private volatile int to;

   public ActivityProgressListener(final SimpleActivity<?> owner) {
      this.owner = owner;
   }

   public void track(final SimpleActivity<?>... activities) {
      for (final SimpleActivity<?> activity : activities) {
         this.tracked.put(activity, activity.getProgress());
         activity.addListener(this);
      }
   }

   public void enable(final int from, final int to) {
      this.from = from;
      this.to = to;
      this.enabled = true;
   }

   public void disable() {
      this.enabled = false;
   }

   @Subscribe
   public void onProgress(final ActivityProgressEvent event) {
      if (this.tracked.replace(event.getActivity(), event.getProgress()) == null || !this.enabled) {
         return;
      }
      int sum = 0;
      for (final int progress : this.tracked.values()) {
         sum += progress;
      }
      this.owner.setProgress(this.from + (this.to - this.from) * sum / (100 * this.tracked.size()));
   }
}
