package com.vmware.activity.events;

import java.util.EventListener;

/**
 * {@code ActivityEventListener} is an interface used to receive activity related events coming from {@code Activity},
 * {@link ActivityPattern} or {@code Future} objects.
 * 
 */
public interface ActivityEventListener extends EventListener {

   /**
    * Called when an {@code activityEventEmitter} emits an {@code activityEvent}.
    * <p/>
    * This method should not block on an extended task execution time, as {@link ActivityEventListener}s invocations are
    * sequential.
    * 
    *  
    * @param eventEmitter -- who emitted the activity event for reporting
    * @param activityEvent -- the actual activity event to report
    */
   void onActivityEvent(Object eventEmitter, ActivityEvent activityEvent);
}
