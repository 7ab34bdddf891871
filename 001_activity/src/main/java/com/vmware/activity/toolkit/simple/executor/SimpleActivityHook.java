package com.vmware.activity.toolkit.simple.executor;

import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.SimpleActivity;

import java.util.concurrent.Future;

/**
 * A hook that {@link SimpleActivityHookHandler} runs around the steps of every activity. A hook that returns a
 * future makes the activity wait for it before its next step; {@code null} lets it go on.
 * 
 */
public interface SimpleActivityHook {

   /**
    * Called on submission; throwing {@code RejectedActivityExecutionException} rejects the activity.
    */
   void beforeScheduled(SimpleActivity<?> activity) throws Exception;

   /**
    * Called on the worker thread each time it takes up the activity.
    */
   void setupThread(SimpleActivity<?> activity) throws Exception;

   /**
    * Called once before the first phase; throwing {@code RejectedActivityExecutionException} rejects the activity
    * with its cause.
    */
   Future<?> beforeActivity(SimpleActivity<?> activity) throws Exception;

   Future<?> beforePhase(SimpleActivity<?> activity, Phase phase) throws Exception;

   Future<?> afterPhase(SimpleActivity<?> activity, Phase phase) throws Exception;

   Future<?> afterActivity(SimpleActivity<?> activity) throws Exception;
}
