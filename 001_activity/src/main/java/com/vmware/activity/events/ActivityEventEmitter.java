package com.vmware.activity.events;

/**
 * Interface that represents an object capable of emitting {@code Activity} related events (e.g. an {@code Activity} or
 * {@code Pattern}. It is an abstraction on {@link Activity#addEventListener(ActivityEventListener)} and
 * {@link Activity#removeEventListener(ActivityEventListener)}.
 * 
 */
public interface ActivityEventEmitter {

   /**
    * This method is called to register a listener object in this object, so that it will be in the list to be notified
    * on subsequent firings of events on this object.
    * 
    *  
    * @param listener -- a new listener
    * @return whether the listener has been added
    */
   boolean addEventListener(ActivityEventListener listener);

   /**
    * Sends a notification of the event to all listeners in the list.
    * 
    *  
    * @param event --- to be actually dispatched to listeners
    */
   void fireActivityEvent(ActivityEvent event);

   /**
    * This method is called to unregister a listener object from this object, so that it will not receive subsequent
    * firing of events on this object.
    * 
    *  
    * @param listener -- a current registered listener
    * @return whether the listener has been removed
    */
   boolean removeEventListener(ActivityEventListener listener);

}
