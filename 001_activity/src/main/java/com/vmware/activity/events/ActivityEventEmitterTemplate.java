/*
 * Keeps a set of listeners and delivers each fired event to them one after another, always passing
 * the fixed owner object as the emitter. The constructor pins the owner, and add, remove and fire
 * share the listener set. A listener that throws is logged, and its error is rethrown as an
 * AssertionError.
 */
package com.vmware.activity.events;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that represents a "template" capable of remembering, sending and receiving notifications of events as a
 * prerequisite of {@code Future} capable of sending various events since creation.
 * 
 */
public class ActivityEventEmitterTemplate<T> implements ActivityEventEmitter {

   private static final Logger logger = LoggerFactory.getLogger(ActivityEventEmitterTemplate.class);

   /**
    * A CopyOnWriteArraySet lets fireActivityEvent iterate over a snapshot while listeners are
    * added or removed at the same time. Because it is a set, adding an already registered listener
    * returns false.
    */
   private final Set<ActivityEventListener> activityEventListenerSet =
         new CopyOnWriteArraySet<ActivityEventListener>();

   private final T eventOwner;

   /**
    *  
    * @param eventOwner -- an object which report to instances of {@code ActivityEventListener}
    * @throws NullPointerException if {@code eventOwner} is {@code null}
    */
   public ActivityEventEmitterTemplate(final T eventOwner) {
      // Rejecting a null owner here is what lets toString dereference eventOwner without a check.
      if (eventOwner == null) {
         throw new NullPointerException("eventOwner");
      }
      this.eventOwner = eventOwner;
   }

   @Override
   public final boolean addEventListener(final ActivityEventListener eventListener) {
      if (eventListener == null) {
         throw new NullPointerException("eventListener");
      }
      return this.activityEventListenerSet.add(eventListener);
   }

   @Override
   public void fireActivityEvent(final ActivityEvent activityEvent) {
      if (activityEvent == null) {
         throw new NullPointerException("activityEvent");
      }

      for (final ActivityEventListener listener : this.activityEventListenerSet) {
         try {
            logger.trace("Notifying {} about {}...", listener, activityEvent);
            listener.onActivityEvent(this.eventOwner, activityEvent);
            logger.trace("Notified {} about {}", listener, activityEvent);
         } catch (final Throwable t) {
            logger.error("Error notifying listener " + listener + " about " + activityEvent, t);
            // Rethrowing ends the loop, so listeners after the failing one are not notified of
            // this event.
            throw new AssertionError(t);
         }
      }

   }

   @Override
   public final boolean removeEventListener(final ActivityEventListener eventListener) {
      return this.activityEventListenerSet.remove(eventListener);
   }

   public Set<ActivityEventListener> getEventListeners() {
      // Callers get a separate HashSet, so changing it does not register or drop any listener.
      return new HashSet<ActivityEventListener>(this.activityEventListenerSet);
   }

   @Override
   public final String toString() {
      return "[" + super.toString() + " for: " + this.eventOwner.toString() + "]";
   }
}
