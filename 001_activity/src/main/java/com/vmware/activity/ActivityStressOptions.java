package com.vmware.activity;

/**
 * Interface to control stressing the activity logic. For the intended goal of testing robustness of your attached
 * activities and their phases
 * 
 */
public interface ActivityStressOptions {

   /**
    * Key for specifying number of times a phase should redo the steps within it.
    * 
    */
   String PHASE_REDO_COUNT = "activity.phase.redoCount";

}
