package com.vmware.activity.events;

/**
 * Event to signal a cancel has been requested, but the phase or phase portion has not been interrupted.
 * 
 */
public class CancelationRequestedActivityEvent extends ActivityEvent {

   private static final long serialVersionUID = 1L;

   /**
    * SimpleActivity handles this type by marking itself canceled, once only.
    */
   public CancelationRequestedActivityEvent(final Object source) {
      super(source);
   }
}
