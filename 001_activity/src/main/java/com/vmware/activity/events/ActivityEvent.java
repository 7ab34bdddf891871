package com.vmware.activity.events;

import java.util.EventObject;

/**
 * Base class of the events sent to an activity (see {@code SimpleActivity#onActivityEvent}). The source is the
 * object that emitted the event.
 * 
 */
public class ActivityEvent extends EventObject {

   private static final long serialVersionUID = 1L;

   public ActivityEvent(final Object source) {
      super(source);
   }
}
