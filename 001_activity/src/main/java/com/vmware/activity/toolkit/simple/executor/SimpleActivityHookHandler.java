/*
 * Runs the configured SimpleActivityHook list around an activity's life. Before submission every
 * hook runs in order; a rejection stops the pass and unwinds afterActivity back to the first hook.
 * Phase hooks go forward in the QUEUED and BEFORE_PHASE steps and backward in the AFTER_PHASE and
 * COMPLETED steps. Each phase pass starts from a cursor kept in the runtime and stops early when a
 * hook returns a future, so the next call continues after that hook. Other hook exceptions are
 * logged and skipped.
 */
package com.vmware.activity.toolkit.simple.executor;

import com.vmware.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.activity.toolkit.simple.SimpleActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleActivityHookHandler {
   private static final Logger logger = LoggerFactory.getLogger(SimpleActivityHookHandler.class);

   /**
    * Empty by default, so every method is a no-op until hooks are set; the setter stores the given
    * list itself.
    */
   private List<SimpleActivityHook> activityHooks = Collections.emptyList();

   public void setActivityHooks(List<SimpleActivityHook> activityHooks) {
      this.activityHooks = activityHooks;
   }

   /**
    * Returns the first rejection or null. With hooks A, B, C and B rejecting, afterActivity runs
    * on B and then A; C is never called.
    */
   public <T> RejectedActivityExecutionException beforeSubmission(SimpleActivity<T> activity) {
      RejectedActivityExecutionException rejectedException = null;

      int i = 0;
      for (; i < activityHooks.size(); ++i) {
         SimpleActivityHook activityHook = activityHooks.get(i);
         try {
            activityHook.beforeScheduled(activity);
         } catch (RejectedActivityExecutionException e) {
            rejectedException = e;
            break;
         } catch (Exception e) {
            logger.error("failed to execute beforeSubmission for hook {}", activityHook.getClass().getSimpleName(), e);
         }
      }

      if (rejectedException != null) {
         // break skips the ++i, so i still points at the rejecting hook and the unwind includes
         // it.
         for (; i >= 0; --i) {
            SimpleActivityHook activityHook = activityHooks.get(i);
            try {
               activityHook.afterActivity(activity);
            } catch (Exception e) {
               logger.error("failed to execute afterActivity for hook {}", activityHook.getClass().getSimpleName(), e);
            }
         }
      }

      return rejectedException;
   }

   /**
    * Every hook is called; a failing hook is logged and the rest still run.
    */
   public <T> void setupThread(SimpleActivityRuntime<T> activityRuntime) {
      for (SimpleActivityHook activityHook : activityHooks) {
         try {
            activityHook.setupThread(activityRuntime.getActivity());
         } catch (Exception e) {
            logger.error("failed to execute setupThread for hook {}", activityHook.getClass().getSimpleName(), e);
         }
      }
   }

   /**
    * All four entry points share one body. Which hook method is called depends on the runtime's
    * lifecycle step, not on the entry point, so the caller must set the step first.
    */
   public <T> Future<?> beforeActivity(SimpleActivityRuntime<T> activityRuntime) throws Exception {
      return executePhaseHooks(activityRuntime);
   }

   public <T> Future<?> beforePhase(SimpleActivityRuntime<T> activityRuntime) throws Exception {
      return executePhaseHooks(activityRuntime);
   }

   public <T> Future<?> afterPhase(SimpleActivityRuntime<T> activityRuntime) throws Exception {
      return executePhaseHooks(activityRuntime);
   }

   public <T> Future<?> afterActivity(SimpleActivityRuntime<T> activityRuntime) throws Exception {
      return executePhaseHooks(activityRuntime);
   }

   private <T> Future<?> executePhaseHooks(SimpleActivityRuntime<T> activityRuntime) throws Exception {
      // hooks may return a future, they should still be executed in order,
      // and the run phase should wait its turn to run until the hooks return
      int startHookIndex = activityRuntime.getHookIndex();
      ActivityLifeCycle phaseStage = activityRuntime.getLifeCycleStep();
      // QUEUED and BEFORE_PHASE walk the hooks in list order; AFTER_PHASE and COMPLETED walk them
      // in reverse, so hooks unwind in the opposite order to setup.
      boolean forwardIteration = phaseStage == ActivityLifeCycle.QUEUED ||
                                 phaseStage == ActivityLifeCycle.BEFORE_PHASE;
      // With hooks 0, 1, 2 and a forward pass from 0, if hook 1 returns a future the cursor
      // becomes 2 and the future is returned; the next call starts at hook 2. A backward pass
      // starts at whatever index the runtime holds.
      for (int i = startHookIndex;
           (forwardIteration && i < activityHooks.size()) ||
           (!forwardIteration && i >= 0);
           i += forwardIteration ? 1 : -1) {

         SimpleActivityHook hook = activityHooks.get(i);

         Future<?> future = null;

         switch (phaseStage) {
         case QUEUED:
            try {
               future = hook.beforeActivity(activityRuntime.getActivity());
            } catch (RejectedActivityExecutionException e) {
               // The cursor stays on the rejecting hook, and the rejection's cause, not the
               // rejection itself, is thrown to the caller.
               activityRuntime.setHookIndex(i);
               // interrupt
               throw (Exception) e.getCause();
            } catch (Exception e) {
               logger.error("failed to execute beforeActivity for hook {}", hook.getClass().getSimpleName(), e);
            }
            break;
         case BEFORE_PHASE:
            try {
               future = hook.beforePhase(activityRuntime.getActivity(), activityRuntime.getNextPhase());
            } catch (Exception e) {
               logger.error("failed to execute beforePhase for hook {}", hook.getClass().getSimpleName(), e);
            }
            break;
         case AFTER_PHASE:
            try {
               future = hook.afterPhase(activityRuntime.getActivity(), activityRuntime.getPhase());
            } catch (Exception e) {
               logger.error("failed to execute afterPhase for hook {}", hook.getClass().getSimpleName(), e);
            }
            break;
         case COMPLETED:
            try {
               future = hook.afterActivity(activityRuntime.getActivity());
            } catch (Exception e) {
               logger.error("failed to execute afterActivity for hook {}", hook.getClass().getSimpleName(), e);
            }
            break;
         default:
            assert false;
            break;
         }

         // The cursor moves past the hook even when it threw a logged exception, so a failing hook
         // is not retried.
         activityRuntime.setHookIndex(i + (forwardIteration ? 1 : -1));

         // Returning here lets the caller wait for the hook's work before calling again to run the
         // remaining hooks and then the phase.
         if (future != null) {
            // if the hook execution returns a future, run the activity phase function after the future completes
            return future;
         }
      }

      // null means every remaining hook ran without returning a future, so the phase may proceed
      // at once.
      return null;
   }

   public List<SimpleActivityHook> getActivityHooks() {
      return activityHooks;
   }

}
