package com.vmware.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.vmware.activity.toolkit.persistence.dao.SimpleActivityDao;
import com.vmware.activity.toolkit.persistence.model.SimpleActivityModel;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.activity.toolkit.simple.SimpleActivityPropertyAccess;
import com.vmware.activity.toolkit.simple.TimeFuture;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This is the actual thread on which activities get executed. Activities can be requeued multiple times and
 * when they do, they get requeued in the SimpleActivityScheduler.
 *
 */
public class SimpleActivityWorker implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(SimpleActivityWorker.class);


    /**
     * A factory of listenable futures.
     */
    @Autowired
    private ListenableFutureFactory listenableFutureFactory;
    /**
     * An executor of activities
     */
    @Autowired
    private SimpleActivityExecutor executor;
    /**
     * A manager of currently running activities
     */
    @Autowired
    private SimpleActivityScheduler scheduler;
    /**
     * Activity Dao.
     */
    @Autowired
    private SimpleActivityDao activityDao;
    /**
     * Cached activity information
     */
    @Autowired
    private SimpleActivityPropertyAccess activityPropertyCache;

    @Autowired
    private SimpleActivityHookHandler activityHookHandler;
    /**
     * Shows stats on each activity
     */
    @Autowired
    private ActivityDiagnostics diagnostics;

    /**
     * This is a mode flag read by registerFutures, completeActivity and executePhase. While it is
     * false, futures are not waited on, completion is not reported, and idle time is not tracked.
     * Only the replay loop in run() sets it.
     */
    private boolean registerFutures = true;

    public SimpleActivityWorker() {
    }

    /**
     * * Loop for activity execution
     * Pull next activity from scheduler
     * - Setup thread and mdc for monitoring/tracing
     * - Check if this is a replay of a previously executed activity
     * - YES: run a method based replay (copy activity, run, then clone activity)
     * - NO: Run the activity normally
     * - Unhandled Exception: set activity as failed and release scheduler
     */
    @Override
    public void run() {
        // The loop ends only when interrupted while waiting for an activity. Exceptions from
        // activities are caught and do not stop it.
        for(;;) {
            // pull activity for execution
            SimpleActivityRuntime<?> activityRuntime;
            try {
                activityRuntime = scheduler.getNextActivityForExecution();
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored so whoever owns the thread can see why the worker
                // stopped.
                Thread.currentThread().interrupt();
                return;
            }

            try {
                // set MDC and thread contexts for monitoring/tracing
                MDC.put("opId", activityRuntime.getActivity().getHandle());
                activityHookHandler.setupThread(activityRuntime);
                int redoCount = lookupActivityPhaseRedoCount(activityRuntime.getActivity());
                // lookupActivityPhaseRedoCount returns 0 as shown, so this normal path is the one
                // taken.
                if (redoCount == 0) {
                    try {
                        boolean runActivity = true;
                        // Each call advances the lifecycle. The loop stops when the runtime has
                        // been handed to the scheduler's waiting set or has completed.
                        while (runActivity) {
                            runActivity = executeActivity(activityRuntime);
                        }
                    } catch (Throwable e) {
                        logger.error("Failed to execute activity {} in {} {} (handle={}, entityId={}): {}",
                                activityRuntime.getActivity().getClass().getSimpleName(),
                                "phase",
                                activityRuntime.getNextPhase(),
                                activityRuntime.getActivity().getHandle(),
                                activityRuntime.getActivity().getEntityId(),
                                e.getMessage(), e);
                        // finish records the error. completeActivity then removes the runtime from
                        // the scheduler so it no longer counts toward the limit.
                        activityRuntime.getActivity().finish(e);
                        completeActivity(activityRuntime);
                    }
                    continue;
                }

                // keep copies of the runtime, state and futures so each replay starts from the same point
                SimpleActivityRuntime<?> activityRuntimeCopy = activityRuntime.shallowCopy();
                Map<String, Serializable> parameters = activityPropertyCache.cloneState(activityRuntime.getActivity());
                Map<String, Future<?>> outstandingFutures = new HashMap<>(activityRuntime.getActivity().getOutstandingFutures());

                // do not track activity futures for replays
                registerFutures = false;
                // The loop runs redoCount + 1 passes. For example, redoCount 2 gives passes 0 and
                // 1 as replays and pass 2 as the real run, the only one with registerFutures true.
                for (int i = 0; i < redoCount + 1; i++) { // execute once, then redo
                    if (i >= redoCount) {
                        // release waiting if we are executing the last redo
                        registerFutures = true;
                    }
                    boolean keepExecuting;
                    try {
                        keepExecuting = executeActivity(activityRuntime);
                        // On the real pass, a true result goes back through the scheduler with an
                        // already-done future. It is resubmitted to started at once instead of
                        // being replayed again here.
                        if (keepExecuting && registerFutures) {
                            // redo executeActivity
                            scheduler.waitForFuture(activityRuntime, Futures.immediateFuture(null));
                            break;
                        }
                    } catch (Throwable e) {
                        logger.error("Failed to execute activity", e);
                        if (registerFutures) {
                            // On a replay pass a failure is only logged. Only the real pass
                            // completes the runtime's future with the exception.
                            activityRuntime.getFuture().setException(e); // release waiting with exception
                        }
                    }
                    // clone an activity after execution (phase = begin)
                    activityRuntime = activityRuntimeCopy.shallowCopy();
                    // Every pass starts from a fresh shallow copy and a new activity built from
                    // the state saved before the first pass, so passes do not see each other's
                    // changes.
                    cloneActivity(activityRuntime, parameters, outstandingFutures);
                    SimpleActivityModel activityModel = activityDao.getSimpleActivityModel(activityRuntime.getActivity().getHandle(), activityRuntime.getActivity().getEntityId());
                    // If no model is stored, the copy keeps the snapshot it already carried.
                    if (activityModel != null) {
                        SimpleActivityDao.ActivitySnapshot snapshot = activityDao.generateSnapshot(activityDao.getState(activityRuntime.getActivity().getHandle()), activityModel.getPhase());
                        activityRuntime.setSnapshot(snapshot);
                    }
                }
            } finally {
                // The opId is cleared in finally so a later activity on this thread never logs
                // under this one.
                MDC.remove("opId");
            }
        }
    }

    /**
     * Replaces the activity of the runtime with a new instance created from the saved state
     * and outstanding futures.
     * @param activityRuntime
     * @param parameters
     * @param outstandingFutures
     * @param <T>
     */
    private <T> void cloneActivity(SimpleActivityRuntime<T> activityRuntime, Map<String, Serializable> parameters, Map<String, Future<?>> outstandingFutures) {
        // creates an activity and initializes parameters used for replay and outstanding futures
        SimpleActivity<T> clone = activityPropertyCache.createActivity(activityRuntime.getActivity().getClass(),
                activityRuntime.getActivity().getHandle(), activityRuntime.getActivity().getEntityId(), parameters, false);
        clone.getOutstandingFutures().putAll(outstandingFutures);
        activityRuntime.setActivity(clone);
    }

    private int lookupActivityPhaseRedoCount(SimpleActivity<?> activity) {
        int redoCount = 0;
        return redoCount;
    }

    /**
     * Retrieve an activity object from an activity runtime and then verify if any activity hooks set a rejection
     * hook state variable.
     *
     * @param activityRuntime  - The activity runtime that is executing.
     * @throws Throwable If an activity hook has rejected this activity.
     */
    private void checkRejectedHookError(SimpleActivityRuntime<?> activityRuntime) throws Throwable {
        SimpleActivity<?> activity = activityRuntime.getActivity();
        Throwable activityRejectedHookError = (Throwable) activityRuntime.getActivity().getHookState(ActivityHookParameters.HOOK_ERROR_ACTIVITY_REJECTED.toString());
        if (activityRejectedHookError != null) {
            logger.warn("Activity hook error, activity {} is rejected when executing phase {}: {}",
                    activity.getClass().getSimpleName(), activityRuntime.getNextPhase().getLabel(), activityRejectedHookError.getMessage());
            throw activityRejectedHookError;
        }
    }

    /**
     * Executes the activity lifecycle steps and keeps track of which step to execute using
     * the ActivityLifeCycle steps.
     *
     * If there are futures to be waited upon, the activity is associated with all such futures and inserted
     * into a waiting queue. activityRuntime.lifecycleStep is then set to the next step to be executed
     * once all the futures are resolved.
     *
     * @param activityRuntime - The activity runtime that is executing.
     * @return {@code true} when execution should continue right away, {@code false} otherwise.
     */
    private boolean executeActivity(SimpleActivityRuntime<?> activityRuntime) throws Throwable {
        // track activity execution time
        diagnostics.activityExecuting(activityRuntime);

        // check activity is rejected by a hook
        checkRejectedHookError(activityRuntime);

        // execute beforeActivity hooks
        if (activityRuntime.getLifeCycleStep() == ActivityLifeCycle.QUEUED) {
            try {
                // A non-null future means beforeActivity hooks are still pending. The step stays
                // QUEUED, so the next call asks the hook handler again.
                Future<?> futureBeforeActivity = activityHookHandler.beforeActivity(activityRuntime);
                if (futureBeforeActivity != null) {
                    diagnostics.startBeforeActivityHooks(activityRuntime);
                    return registerFutures(activityRuntime, Collections.singleton(futureBeforeActivity));
                } else {
                    activityRuntime.setLifecycleStep(ActivityLifeCycle.BEFORE_PHASE);
                    activityRuntime.setHookIndex(0);
                    activityRuntime.getActivity().setBeforeActivityHooksRun(true);
                }
            } catch (RejectedActivityExecutionException rejectedActivityExecutionException) {
                // A rejection jumps straight to COMPLETED, skipping every phase step, so only the
                // afterActivity hooks below still run.
                activityRuntime.getActivity().finish(rejectedActivityExecutionException);
                activityRuntime.setLifecycleStep(ActivityLifeCycle.COMPLETED);
            }
        }

        // execute beforePhase hooks
        if (activityRuntime.getLifeCycleStep() == ActivityLifeCycle.BEFORE_PHASE) {
            // BEFORE_PHASE is reached either from QUEUED or after the previous phase's afterPhase
            // hooks, so both timings are closed here.
            diagnostics.endBeforeActivityHooks(activityRuntime);
            diagnostics.endAfterPhaseHooks(activityRuntime);
            Future<?> futureBeforePhase = activityHookHandler.beforePhase(activityRuntime);
            if (futureBeforePhase != null) {
                diagnostics.startBeforePhaseHooks(activityRuntime);
                return registerFutures(activityRuntime, Collections.singleton(futureBeforePhase));
            } else {
                activityRuntime.setLifecycleStep(ActivityLifeCycle.PHASE);
            }

        }

        // check if the activity should be executed
        if (activityRuntime.getLifeCycleStep() == ActivityLifeCycle.PHASE) {
            diagnostics.endBeforePhaseHooks(activityRuntime);
            Collection<Future<?>> futures = executePhase(activityRuntime);
            // The step moves past PHASE before returning. When the futures resolve, the
            // resubmitted runtime continues with afterPhase hooks and never runs the phase twice.
            activityRuntime.setLifecycleStep(ActivityLifeCycle.AFTER_PHASE);
            // The hook index starts at the last hook for the after-phase steps. For example, with
            // 3 hooks it is 2.
            activityRuntime.setHookIndex(activityHookHandler.getActivityHooks().size() - 1);
            if (!futures.isEmpty()) {
                return registerFutures(activityRuntime, futures);
            }
        }

        if (activityRuntime.getLifeCycleStep() == ActivityLifeCycle.AFTER_PHASE) {
            Future<?> futureAfterPhase = activityHookHandler.afterPhase(activityRuntime);
            if (futureAfterPhase != null) {
                diagnostics.startAfterPhaseHooks(activityRuntime);
                return registerFutures(activityRuntime, Collections.singleton(futureAfterPhase));
            } else {
                // isFinallyDone decides whether this was the last phase. Otherwise the runtime
                // loops back to BEFORE_PHASE for the next one.
                if (activityRuntime.getActivity().isFinallyDone()) {
                    activityRuntime.setHookIndex(activityHookHandler.getActivityHooks().size() - 1);
                    activityRuntime.setLifecycleStep(ActivityLifeCycle.COMPLETED);
                } else {
                    activityRuntime.setHookIndex(0); // start again from the first hook for the next phase
                    activityRuntime.setLifecycleStep(ActivityLifeCycle.BEFORE_PHASE);
                }
            }
        }

        // if lifecycleStep is not complete, then go straight to the beforePhase hooks and re-execute the activity
        if (activityRuntime.getLifeCycleStep() != ActivityLifeCycle.COMPLETED) {
            // True tells the caller to call again right away, without going through the scheduler.
            return true;
        }

        // Execute afterActivity hooks
        diagnostics.endAfterPhaseHooks(activityRuntime);
        Future<?> futureAfterActivity = activityHookHandler.afterActivity(activityRuntime);
        if (futureAfterActivity != null) {
            diagnostics.startAfterActivityHooks(activityRuntime);
            return registerFutures(activityRuntime, Collections.singleton(futureAfterActivity));
        }

        diagnostics.endAfterActivityHooks(activityRuntime);
        completeActivity(activityRuntime);
        // False here means the runtime is finished and the caller must stop.
        return false;
    }

    /**
     * Register futures for waiting only if registerFutures flag is set.
     *
     * @param activityRuntime - The activityRuntime that is executing.
     * @param futures - The set of futures which the activity will associate itself with.
     * @return {@code true} if all futures are done or registerFutures is false.
     *                      {@code false} if the futures are not resolved.
     */
    private boolean registerFutures(SimpleActivityRuntime<?> activityRuntime, Collection<Future<?>> futures) {
        // During replay passes nothing is handed to the scheduler, so the caller proceeds as if
        // the futures were done.
        if (!registerFutures) {
            return true;
        }

        ListenableFuture<?> listenableFuture = listenableFutureFactory.toListenableFuture(futures);
        // An already-done combined future skips the waiting/started round trip.
        if (listenableFuture.isDone()) { // nothing left to wait for
            return true;
        }

        // From here the runtime belongs to the scheduler's waiting set, so the caller must stop
        // using it, hence false.
        scheduler.waitForFuture(activityRuntime, listenableFuture);
        // wait for outstanding futures to complete
        return false;
    }

    /**
     * If registerFutures flag set then the activity runtime is removed from the scheduler.
     * Nothing is done while registerFutures is unset (i.e. during replays).
     *
     * @param activityRuntime - The activityRuntime that is executing.
     */
    private void completeActivity(SimpleActivityRuntime<?> activityRuntime) {
        // Replay passes must neither remove the runtime from the scheduler nor report completion.
        if (!registerFutures) {
            return;
        }

        // The scheduler is updated before the executor, so the limit slot and any throttled
        // successor are released first.
        SimpleActivity<?> activity = activityRuntime.getActivity();
        // remove activity from tracker and ready next queued item
        scheduler.remove(activityRuntime);

        // completion
        executor.completeActivity(activityRuntime);

        if (activity.getError() == null) {
            logger.trace("finished with result {} ({}) {}", activity.getClass().getSimpleName(),
                    Objects.hashCode(activity), activity.getResult());
        } else {
            logger.trace("finished with error {} ({}) {}", activity.getClass().getSimpleName(),
                    Objects.hashCode(activity), activity.getError());
        }
    }

    /**
     * Sets up the registered futures set for activity, updates its snapshot and calls the pre-phase function.
     * Using this pre-phase information, the configured activity phase function will be executed.
     * Once executed a new phase will be set along with the futures which the activity will need to be associated with.
     *
     * @param activityRuntime - The activityRuntime that is executing.
     * @return returns the futures which the activity will need to be associated with.
     */
    private Collection<Future<?>> executePhase(SimpleActivityRuntime<?> activityRuntime) {
        SimpleActivity<?> activity = activityRuntime.getActivity();
        Phase previousPhase = activityRuntime.getPhase();
        Phase phase = activityRuntime.getNextPhase();

        // setup registered futures sets for the activity before the execution starts
        activity.setupCompletedFutures();

        // The begin phase is not saved. Every other phase persists state before it runs, and the
        // returned snapshot replaces the old one.
        if (!SimpleActivity.PHASES.phaseBegin().getLabel().equals(phase.getLabel())) {
            SimpleActivityDao.ActivitySnapshot snapshot = activityRuntime.getSnapshot();
            // get a fresh snapshot but updated with latest properties from the activity
            SimpleActivityDao.ActivitySnapshot newSnapshot = activityDao.save(activity, phase, snapshot);
            activityRuntime.setSnapshot(newSnapshot);
            // track the size of serialized state
            diagnostics.setStateSize(activityRuntime);
        }

        // execute pre-phase function
        activity.beforePhase(phase);

        // execute phase function
        Method phaseMethod = activityPropertyCache.getMethod(activity.getClass(), phase.getLabel());
        logger.trace("before executing phase {} {} ({})", activity.getClass().getSimpleName(),
                phase.getLabel(), Objects.hashCode(activity));

        // track idle stats
        if (registerFutures) {
            diagnostics.endActivityIdle(activityRuntime, previousPhase, phase);
        }

        // start tracking execution time
        StopWatch stopWatch = diagnostics.startPhase();

        Phase nextPhase = null;
        try {
            // In a normal phase, a hook error is thrown into the handlers below, where the
            // declared-exception check decides its fate. Inside a finally phase it is only logged,
            // and the phase still runs.
            Throwable hookError = (Throwable) activityRuntime.getActivity().getHookState(ActivityHookParameters.HOOK_ERROR.toString());
            if (hookError != null) {
                logger.warn("Exception from an activity hook detected for activity {} when executing phase {}: {}", activity.getClass().getSimpleName(), phase.getLabel(), hookError.getMessage());
                if (!activity.isInFinally()) {
                    throw hookError;
                }
            }

            // Run activity in guard of phase lock
            synchronized (activity.getPhaseLock()) {
                // The phase runs while holding the activity's phase lock, so code synchronizing on
                // the same lock cannot interleave with it.
                nextPhase = (Phase) phaseMethod.invoke(activity, phase.getArgs());
            }
        } catch (IllegalAccessException | IllegalArgumentException | IllegalStateException ex) {
            // Reflection failures and IllegalStateException, including one raised by a hook,
            // finish the activity directly and yield no futures.
            nextPhase = activity.finish(ex);
            return Collections.emptyList();
        } catch (InvocationTargetException ex) {
            Throwable t;
            // A wrapper UncheckedExecutionException is unwrapped one level further, so the check
            // below sees the underlying cause.
            if (ex.getCause() instanceof UncheckedExecutionException) {
                t = ex.getCause().getCause();
            } else {
                t = ex.getCause();
            }

            // Will we handle exception or escalate it
            if (!verifyDeclaredException(t, phaseMethod)) {
                // Only exceptions the phase method declares, by type or subtype, are routed to
                // phaseException for the activity to handle. Any other exception finishes the
                // activity.
                logger.debug("Exception will not be handled by activity {} (handle={}, entityId={}): {}", activity.getClass().getSimpleName(), activity.getHandle(), activity.getEntityId(), t.getMessage(), t);
                nextPhase = activity.finish(t);
                return Collections.emptyList();
            } else {
                nextPhase = SimpleActivity.PHASES.phaseException(t, phase);
            }
        } catch (Throwable t) {
            // Will we handle exception or escalate it
            if (!verifyDeclaredException(t, phaseMethod)) {
                logger.debug("Exception will not be handled by activity {} (handle={}, entityId={}): {}", activity.getClass().getSimpleName(), activity.getHandle(), activity.getEntityId(), t.getMessage(), t);
                nextPhase = activity.finish(t);
                return Collections.emptyList();
            } else {
                nextPhase = SimpleActivity.PHASES.phaseException(t, phase);
            }
        } finally {
            // This finally block runs on every path, including the early returns above. On those
            // paths nextPhase is whatever finish returned.
            activityRuntime.setPhase(phase);
            activityRuntime.setNextPhase(nextPhase);
            diagnostics.endPhase(activity, phase, stopWatch);

            if (registerFutures) {
                diagnostics.startActivityIdle(activityRuntime);
            }

            //Update post-phase information
            activity.afterPhase(nextPhase);
        }
        logger.trace("after executing phase {} {} ({})", activity.getClass().getSimpleName(),
                phase.getLabel(), Objects.hashCode(activity));

        // execute delay
        if (nextPhase.getDelayInMs() > 0) {
            // A positive delay becomes a future, so the runtime waits in the scheduler like any
            // other. A delay of zero registers nothing.
            activity.registerFuture("__AF-delay-future__", new TimeFuture(nextPhase.getDelayInMs()));
        }

        // Designate to move activity to post-phase
        activityRuntime.setLifecycleStep(ActivityLifeCycle.AFTER_PHASE);

        // return list of futures to wait for
        return activity.getOutstandingFutures().values();
    }

    /**
     * Checks whether the phase method declares an exception type matching the given throwable.
     */
    private boolean verifyDeclaredException(Throwable throwable, Method method) {
        // A null array means no exceptions are declared, and the result is false. For example, a
        // declared IOException matches a thrown FileNotFoundException.
        Class<? extends Throwable>[] exs = activityPropertyCache.getDeclaredExceptions(method);
        if (exs != null) {
            for (Class<? extends Throwable> ex : exs) {
                if (ex.isAssignableFrom(throwable.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }
}
