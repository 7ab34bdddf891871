package com.vmware.activity.toolkit.simple.executor;

/**
 * The steps a worker takes an activity through: before-activity hooks (QUEUED), before-phase hooks, the phase itself,
 * after-phase hooks, then after-activity hooks and completion (COMPLETED).
 * 
 */
public enum ActivityLifeCycle {
   QUEUED,
   BEFORE_PHASE,
   PHASE,
   AFTER_PHASE,
   COMPLETED
}
