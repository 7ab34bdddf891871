package com.vmware.activity.toolkit.simple;

/**
 * Posted on an activity's event bus when its progress rises.
 * 
 */
public class ActivityProgressEvent {

   private final SimpleActivity<?> activity;
   private final int progress;

   public ActivityProgressEvent(final SimpleActivity<?> activity, final int progress) {
      this.activity = activity;
      this.progress = progress;
   }

   public SimpleActivity<?> getActivity() {
      return this.activity;
   }

   public int getProgress() {
      return this.progress;
   }
}
