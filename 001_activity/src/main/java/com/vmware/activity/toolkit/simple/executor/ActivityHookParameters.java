package com.vmware.activity.toolkit.simple.executor;

/**
 * Keys of the hook state a hook sets on an activity ({@code SimpleActivity#setHookState}) to report an error.
 * 
 */
public enum ActivityHookParameters {
   /**
    * A Throwable thrown into the next phase (only logged inside the finally phase).
    */
   HOOK_ERROR,
   /**
    * A Throwable that rejects the activity before its next step.
    */
   HOOK_ERROR_ACTIVITY_REJECTED
}
