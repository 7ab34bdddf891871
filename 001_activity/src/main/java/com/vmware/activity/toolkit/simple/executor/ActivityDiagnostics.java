/*
 * Keeps a Stats record per activity from startActivity until endActivity, which logs the record at
 * debug level and drops it. Every other call looks the record up and does nothing when none
 * exists. Timed sections work as start/end pairs keyed by a name, and their durations add up per
 * name. Phases are timed by a StopWatch the caller holds between startPhase and endPhase.
 * Submission counts per class name are kept apart and never reset.
 */
package com.vmware.activity.toolkit.simple.executor;

import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.SimpleActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures where each activity spends its time (phases, waiting for futures, each kind of hook) and logs it when the
 * activity ends; counts submissions per activity class.
 * 
 */
public class ActivityDiagnostics {

   private static final Logger logger = LoggerFactory.getLogger(ActivityDiagnostics.class);

   /**
    * Names of the timed sections; they become the keys of the totals printed by endActivity.
    */
   private static final String IDLE = "idle";
   private static final String PHASES = "phases";
   private static final String BEFORE_ACTIVITY_HOOKS = "beforeActivityHooks";
   private static final String BEFORE_PHASE_HOOKS = "beforePhaseHooks";
   private static final String AFTER_PHASE_HOOKS = "afterPhaseHooks";
   private static final String AFTER_ACTIVITY_HOOKS = "afterActivityHooks";

   private static class Stats {
      private final long startNanos = System.nanoTime();
      /**
       * Start time of each open section, one slot per name, so a second start before its end
       * overwrites the first start.
       */
      private final Map<String, Long> startedNanos = new HashMap<String, Long>();
      private final Map<String, Long> totalMs = new HashMap<String, Long>();
      private int executions;
      private int phaseCount;
      private int stateSize;

      void start(final String what) {
         this.startedNanos.put(what, System.nanoTime());
      }

      /**
       * An end with no matching start adds nothing. Example: a start at 0 ns and an end at
       * 2,500,000 ns add 2 ms, because toMillis truncates.
       */
      void end(final String what) {
         final Long started = this.startedNanos.remove(what);
         if (started != null) {
            add(what, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
         }
      }

      void add(final String what, final long ms) {
         // Sums repeated sections: idle of 2 ms and then 3 ms gives idle=5.
         this.totalMs.merge(what, ms, Long::sum);
      }
   }

   /**
    * Weak keys: an activity whose submission failed early never ends, and its entry goes with it.
    */
   private final Map<SimpleActivity<?>, Stats> stats =
         Collections.synchronizedMap(new WeakHashMap<SimpleActivity<?>, Stats>());
   private final ConcurrentMap<String, AtomicLong> submitCounts = new ConcurrentHashMap<String, AtomicLong>();

   public void increaseActivitySubmitCount(final SimpleActivity<?> activity) {
      final String name = activity.getClass().getName();
      // computeIfAbsent creates the counter once per class name, and incrementAndGet keeps the
      // count exact when submissions race.
      final long count = this.submitCounts.computeIfAbsent(name, n -> new AtomicLong()).incrementAndGet();
      logger.trace("{} submitted {} times", name, count);
   }

   public void startActivity(final SimpleActivityRuntime<?> activityRuntime) {
      // Replaces any earlier record for the activity, which restarts its clock.
      this.stats.put(activityRuntime.getActivity(), new Stats());
   }

   public void endActivity(final SimpleActivityRuntime<?> activityRuntime) {
      // Removing before logging means a second endActivity for the same activity logs nothing.
      final Stats s = this.stats.remove(activityRuntime.getActivity());
      if (s != null) {
         // Total time is measured from the construction of Stats in startActivity.
         logger.debug("{} (handle={}) ended in {} ms: {} phases, {} runs, state of {} fields, times in ms {}",
               activityRuntime.getActivity(), activityRuntime.getActivity().getHandle(),
               TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - s.startNanos), s.phaseCount, s.executions,
               s.stateSize, s.totalMs);
      }
   }

   public void activityExecuting(final SimpleActivityRuntime<?> activityRuntime) {
      final Stats s = stats(activityRuntime.getActivity());
      if (s != null) {
         s.executions++;
      }
   }

   public void setStateSize(final SimpleActivityRuntime<?> activityRuntime) {
      final Stats s = stats(activityRuntime.getActivity());
      // Records the field count of the runtime's current snapshot, overwriting the previous count;
      // without a snapshot the old value stays.
      if (s != null && activityRuntime.getSnapshot() != null) {
         s.stateSize = activityRuntime.getSnapshot().getState().size();
      }
   }

   /**
    * The stopwatch is returned, not stored, so a phase is timed even for an activity with no Stats
    * record; only the totals need one.
    */
   public StopWatch startPhase() {
      final StopWatch stopWatch = new StopWatch();
      stopWatch.start();
      return stopWatch;
   }

   public void endPhase(final SimpleActivity<?> activity, final Phase phase, final StopWatch stopWatch) {
      stopWatch.stop();
      // The trace line is written whether or not the activity is tracked.
      logger.trace("{} phase {} took {} ms", activity, phase.getLabel(), stopWatch.getTime());
      final Stats s = stats(activity);
      if (s != null) {
         s.phaseCount++;
         s.add(PHASES, stopWatch.getTime());
      }
   }

   public void startActivityIdle(final SimpleActivityRuntime<?> activityRuntime) {
      start(activityRuntime, IDLE);
   }

   public void endActivityIdle(final SimpleActivityRuntime<?> activityRuntime, final Phase previousPhase,
         final Phase nextPhase) {
      end(activityRuntime, IDLE);
   }

   public void startBeforeActivityHooks(final SimpleActivityRuntime<?> activityRuntime) {
      start(activityRuntime, BEFORE_ACTIVITY_HOOKS);
   }

   public void endBeforeActivityHooks(final SimpleActivityRuntime<?> activityRuntime) {
      end(activityRuntime, BEFORE_ACTIVITY_HOOKS);
   }

   public void startBeforePhaseHooks(final SimpleActivityRuntime<?> activityRuntime) {
      start(activityRuntime, BEFORE_PHASE_HOOKS);
   }

   public void endBeforePhaseHooks(final SimpleActivityRuntime<?> activityRuntime) {
      end(activityRuntime, BEFORE_PHASE_HOOKS);
   }

   public void startAfterPhaseHooks(final SimpleActivityRuntime<?> activityRuntime) {
      start(activityRuntime, AFTER_PHASE_HOOKS);
   }

   public void endAfterPhaseHooks(final SimpleActivityRuntime<?> activityRuntime) {
      end(activityRuntime, AFTER_PHASE_HOOKS);
   }

   public void startAfterActivityHooks(final SimpleActivityRuntime<?> activityRuntime) {
      start(activityRuntime, AFTER_ACTIVITY_HOOKS);
   }

   public void endAfterActivityHooks(final SimpleActivityRuntime<?> activityRuntime) {
      end(activityRuntime, AFTER_ACTIVITY_HOOKS);
   }

   /**
    * Shared by the idle and hook pairs; an untracked activity is ignored, so its start leaves
    * nothing for the matching end to close.
    */
   private void start(final SimpleActivityRuntime<?> activityRuntime, final String what) {
      final Stats s = stats(activityRuntime.getActivity());
      if (s != null) {
         s.start(what);
      }
   }

   private void end(final SimpleActivityRuntime<?> activityRuntime, final String what) {
      final Stats s = stats(activityRuntime.getActivity());
      if (s != null) {
         s.end(what);
      }
   }

   /**
    * Null for an activity that was never started, has already ended, or was collected from the
    * weak map.
    */
   private Stats stats(final SimpleActivity<?> activity) {
      return this.stats.get(activity);
   }
}
