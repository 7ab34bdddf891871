/*
 * Runs activities on a worker pool. submit removes duplicates by handle and class, autowires the
 * activity, runs the before-submission hooks, persists a snapshot and hands the runtime to the
 * scheduler. completeActivity later deletes the persisted record, drops the map entry and settles
 * the future. The first context refresh builds a fixed daemon pool, starts workerCount
 * self-replacing workers, and submits a ResumePersistedActivity that reloads and resubmits stored
 * activities. disable() suspends submission, so later submits are parked in two parallel queues.
 * The resume activity replays them in its finally block. handleMap, the suspension flag and both
 * queues are guarded by lock.
 */
package com.vmware.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.FutureFallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.activity.TransientActivity;
import com.vmware.activity.events.ActivityEvent;
import com.vmware.activity.events.CancelationRequestedActivityEvent;
import com.vmware.activity.toolkit.persistence.dao.SimpleActivityDao;
import com.vmware.activity.toolkit.persistence.model.SimpleActivityModel;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.activity.toolkit.simple.SimpleActivityPropertyAccess;
import com.vmware.activity.toolkit.simple.Throttle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Executes simple activities on a pool of worker threads and resumes persisted activities
 * once the application context has been refreshed.
 */
public class SimpleActivityExecutor implements ApplicationListener<ContextRefreshedEvent> {

   /**
    * Thrown by sendEvent, cancelActivity and addCallback when no runtime is registered under the
    * handle and class; the handle is the message.
    */
   public static class ActivityNotFound extends RuntimeException {
      private static final long serialVersionUID = 1L;

      public ActivityNotFound(String handle) {
         super(handle);
      }
   }

   /**
    * Its begin phase reads every persisted activity entry, rebuilds the activity from its saved
    * state and resubmits it at its stored phase. The result is the list of the resubmitted
    * futures. Its fields are filled when submit autowires it.
    */
   @TransientActivity
   private static class ResumePersistedActivity extends SimpleActivity<List<ListenableFuture<?>>> {
      @Autowired private SimpleActivityDao activityDao;
      @Autowired private SimpleActivityScheduler activityScheduler;
      @Autowired private SimpleActivityPropertyAccess activityPropertyAccess;
      @Autowired private SimpleActivityExecutor executor;

      public ResumePersistedActivity() {
      }

      /**
       * The handle comes from the given UUID; the second constructor argument is a fresh random
       * UUID each time.
       */
      public ResumePersistedActivity(UUID handle) {
         super(handle.toString(), UUID.randomUUID().toString());
      }

      @Override
      public Phase phaseBegin() {
         // Filled only with futures of activities that were rebuilt and resubmitted; skipped or
         // deleted entries add nothing.
         List<ListenableFuture<?>> futures = new ArrayList<ListenableFuture<?>>();

         List<SimpleActivityDao.Entry> interruptedActivities = null;

         // start a timestamp
         final long now = System.currentTimeMillis();

         try {
            // first get activity instances
            interruptedActivities = activityDao.findAllActivities();
            getLogger().info("number of activities to resume={}", interruptedActivities.size());
            getLogger().info("activities to resume={}", StringUtils.join(interruptedActivities, "\n"));

            // Each entry has its own try, so one unreadable entry is deleted and logged without
            // stopping the rest.
            for (SimpleActivityDao.Entry activityNameHandle : interruptedActivities) {
               try {
                  // The stored class name is loaded through this class's loader; a missing class
                  // throws into the catch below, which deletes the entry.
                  Class<? extends SimpleActivity<?>> activityClass = (Class<? extends SimpleActivity<?>>) getClass().getClassLoader().loadClass(activityNameHandle.getActivityName());
                  // get activity model
                  SimpleActivityModel activityModel = activityDao.getSimpleActivityModel(activityNameHandle.getHandle(), activityNameHandle.getEntityId());
                  // A missing model only skips the entry; unlike the cases below, nothing is
                  // deleted.
                  if (activityModel == null) {
                     getLogger().info("The interrupted activity with handle={}, entityId={} no longer exists.",
                           activityNameHandle.getHandle(), activityNameHandle.getEntityId());
                     continue;
                  }

                  // instantiate the activity
                  Map<String, Serializable> state = activityDao.getState(activityNameHandle.getHandle());
                  SimpleActivity<?> simpleActivity = activityPropertyAccess.createActivity(activityClass, activityModel.getHandle(), activityModel.getEntityId(), state, true);
                  // A null activity means the stored class no longer yields an activity, so the
                  // row is deleted; a failing delete is only logged.
                  if (simpleActivity == null) {
                     getLogger().warn("Activity {} no longer exists, delete from database.", activityClass);
                     try {
                        activityDao.delete(activityNameHandle);
                     } catch (Exception e) {
                        getLogger().error("failed to delete unknown activity {} from the database: {}", activityNameHandle.getActivityName(), e.getMessage());
                     }
                     continue;
                  }

                  // generate snapshot
                  SimpleActivityDao.ActivitySnapshot snapshot = activityDao.generateSnapshot(state, activityModel.getPhase());

                  // set life cycle step
                  ActivityLifeCycle lifecycleStep;
                  // If the before-activity hooks already ran, the activity resumes at
                  // BEFORE_PHASE, so the hook handler does not call beforeActivity again;
                  // otherwise it restarts at QUEUED.
                  if (simpleActivity.isBeforeActivityHooksRun()) {
                     lifecycleStep = ActivityLifeCycle.BEFORE_PHASE;
                  } else {
                     lifecycleStep = ActivityLifeCycle.QUEUED;
                  }

                  // submit the task
                  ListenableFuture<?> future = executor.submit(simpleActivity, simpleActivity.getPriority(), activityModel.getPhase(), lifecycleStep, snapshot, null);
                  futures.add(future);
               } catch (Exception e) {
                  getLogger().error("failed instantiate activity {} from the database: {}. Deleting the activity",
                        new Object[] { activityNameHandle.getActivityName(), e.getMessage(), e });
                  // This delete is outside any inner try; if it throws, phaseBegin fails, but the
                  // finally block still lifts suspension.
                  activityDao.delete(activityNameHandle);
               }
            }
         } finally {
            // resume accepting new tasks
            executor.resumeSubmission();
         }
         return finish(futures);
      }
   }

   private static final Logger logger = LoggerFactory.getLogger(SimpleActivityExecutor.class);

   /**
    * One random handle per executor instance, so repeated resumePersistedActivities calls while a
    * resume is in flight hit the duplicate check and share one future.
    */
   private final UUID RESUME_ACTIVITY_HANDLE = UUID.randomUUID();

   /**
    * Used both as the thread-pool size and as the number of workers started; it only takes effect
    * if set before the first context refresh.
    */
   private int workerCount = 1;
   private String workerName = "activity-";

   private ListeningExecutorService executorService = null;

   @Autowired private ApplicationContext applicationContext;
   @Autowired private SimpleActivityPropertyAccess activityPropertyCache;
   @Autowired private SimpleActivityDao activityDao;
   @Autowired private SimpleActivityHookHandler activityHookAdapter;
   @Autowired private SimpleActivityScheduler activityScheduler;
   @Autowired private SimpleActivityPropertyAccess activityPropertyAccess;
   @Autowired private ActivityDiagnostics diagnostics;

   private int activityPhaseRedoCount;

   private boolean isEnabled = true;

   /**
    * Keyed by (handle, activity class). An entry exists from registration in submit until
    * completion, a submission failure, or disable() clearing the map.
    */
   private Map<Pair<String, ?>, SimpleActivityRuntime<?>> handleMap = new HashMap<Pair<String,?>, SimpleActivityRuntime<?>>();

   private final Object cacheNullValue = new Object();

   /**
    * Guards handleMap, the suspension flag, both submission queues and the writes to isEnabled.
    */
   private final Object lock = new Object();

   private boolean suspendedSubmission = false;
   /**
    * Parallel queues: the n-th future belongs to the n-th activity, and both are added and removed
    * together under lock.
    */
   private Queue<SimpleActivity<?>> submissionQueue = new LinkedList<SimpleActivity<?>>();
   private Queue<SettableFuture<?>> submissionFutureQueue = new LinkedList<SettableFuture<?>>();

   /**
    * Sets the number of worker threads that process the queue in parallel.
    */
   public void setWorkerCount(final int workerCount) {
      this.workerCount = workerCount;
   }

   public void setWorkerName(String workerName) {
      this.workerName = workerName;
   }


   public void setActivityPhaseRedoCount(int activityPhaseRedoCount) {
      this.activityPhaseRedoCount = activityPhaseRedoCount;
   }

   /**
    * Starts a new activity at the first phase in the QUEUED step with NORMAL priority, letting
    * submit create the future.
    */
   public <T> ListenableFuture<T> submit(SimpleActivity<T> activity) {
      return submit(activity, SimpleActivityPriority.NORMAL, SimpleActivity.PHASES.phaseBegin(), ActivityLifeCycle.QUEUED, null, null);
   }

   public <T> ListenableFuture<T> submit(SimpleActivity<T> activity, SimpleActivityPriority priority) {
      return submit(activity, priority, SimpleActivity.PHASES.phaseBegin(), ActivityLifeCycle.QUEUED, null, null);
   }

   /**
    * Only fills throttle info when none is set, taking key and max from the class's Throttle
    * annotation; an unannotated class stays unthrottled.
    */
   private void initThrottleInfo(SimpleActivity<?> activity) {
      SimpleActivity.ThrottleInfo throttleInfo = activity.getThrottleInfo();
      if (throttleInfo == null) {
         Throttle annotation = activity.getClass().getAnnotation(Throttle.class);
         if (annotation != null) {
            activity.setThrottleInfo(new SimpleActivity.ThrottleInfo(annotation.key(), annotation.max()));
         }
      }
   }

   /**
    * Submits an activity for execution.  If an activity with the same handle and type has already been submitted but
    * yet to complete, the existing activity future is returned and the activity is not executed again.
    *
    * @param phase the phase to begin at
    * @param activityFuture the future to use for this activity
    * @return The activity future.
    */
   private <T> ListenableFuture<T> submit(
         SimpleActivity<T> activity,
         SimpleActivityPriority priority,
         Phase phase,
         ActivityLifeCycle lifecycleStep,
         SimpleActivityDao.ActivitySnapshot snapshot,
         SettableFuture<T> activityFuture) {

      // isEnabled is read here without taking lock.
      if (!isEnabled) {
         return Futures.immediateFailedFuture(new RejectedActivityExecutionException(new IllegalStateException("activity executor is shutdown")));
      }

      // if activity submission is suspended (typically while resuming persisted activities), queue the activity
      // except if it is already restored or it is the ResumePersistedActivity
      synchronized (lock) {
         // The resume activity and restored activities bypass the queue. The resume activity is
         // what lifts the suspension, so parking it would leave every queued activity waiting
         // forever.
         if (suspendedSubmission &&
             !(activity instanceof ResumePersistedActivity) &&
             !activity.getIsRestored()) {
            submissionQueue.add(activity);
            if (activityFuture == null) {
               activityFuture = SettableFuture.create();
            }
            submissionFutureQueue.add(activityFuture);
            // The caller gets the parked future; resumeSubmission later completes it, either
            // directly or by copying the outcome of the real submission into it.
            return activityFuture;
         }
      }

      logger.debug("submitting activity {} (priority={}, phase={}", activity.getClass().getSimpleName(), priority, phase);

      SimpleActivityRuntime<T> activityRuntime;

      synchronized (lock) {
         activityRuntime = (SimpleActivityRuntime<T>) handleMap.get(key(activity));
         if (activityRuntime != null) {
            if (!activity.getClass().equals(activityRuntime.getActivity().getClass())) {
               throw new IllegalArgumentException("different activity types submitted with the same handle");
            }
            // A duplicate gets the existing future; the new activity object is not autowired,
            // persisted or queued.
            return activityRuntime.getFuture();
         }

         // Initialize common throttling information from the annotation
         // Do it before persisting the activity
         initThrottleInfo(activity);

         if (activityFuture == null) {
            activityFuture = SettableFuture.create();
         }
         activityRuntime = new SimpleActivityRuntime<T>(activityFuture, activity);
         // Registered before autowiring and persisting, so a concurrent duplicate submit already
         // finds this runtime and does not start a second copy.
         handleMap.put(key(activity), activityRuntime);
      }

      diagnostics.startActivity(activityRuntime);

      // starting in idle state
      diagnostics.startActivityIdle(activityRuntime);

      // increase activity submission count
      diagnostics.increaseActivitySubmitCount(activity);

      try {
         // Dependencies are injected and initialization callbacks run before hooks or the DAO see
         // the activity. On failure the exception's cause, if present, is what the activity, the
         // runtime future and the returned future carry.
         applicationContext.getAutowireCapableBeanFactory().autowireBean(activity);
         applicationContext.getAutowireCapableBeanFactory().initializeBean(activity, null);
      } catch (BeansException e) {
         logger.error("Failed to initialize activity", e);
         Throwable cause = e.getCause();
         activity.finish(cause != null ? cause : e);
         Throwable failure;
         synchronized (lock) {
            // remove from the handle map
            handleMap.remove(key(activity));
            failure = cause != null ? cause : e;
         }
         activityRuntime.getFuture().setException(failure);
         diagnostics.endActivityIdle(activityRuntime, activityRuntime.getPhase(), null);
         diagnostics.endActivity(activityRuntime);
         return Futures.immediateFailedFuture(failure);
      }

      // Priority is applied after bean initialization, so a value set during initialization is
      // overwritten.
      activity.setPriority(priority);

      SettableFuture<T> result = activityRuntime.getFuture();

      // invoke activity hooks before submission
      RejectedActivityExecutionException rejectedException = activityHookAdapter.beforeSubmission(activity);
      if (rejectedException != null) {
         activity.finish(rejectedException);
         result.setException(rejectedException);
         synchronized (lock) {
            handleMap.remove(key(activity));
         }
         return result;
      }

      // The scheduler and workers read the starting phase and lifecycle step from the runtime, so
      // both must be set before queueing.
      activityRuntime.setNextPhase(phase);
      activityRuntime.setLifecycleStep(lifecycleStep);

      // insert activity entity on insert
      if (snapshot == null) {
         // Only new submissions insert a record; resumed activities arrive with a snapshot.
         snapshot = activityDao.insert(activity);
      }
      activityRuntime.setSnapshot(snapshot);

      // calculate state size for diagnostics
      diagnostics.setStateSize(activityRuntime);

      // queue activity
      try {
         // A scheduler rejection undoes the persisted record and the map entry, leaving nothing to
         // resume later.
         activityScheduler.queue(activityRuntime);
      } catch (RejectedActivityExecutionException e) {
         activityDao.delete(activity);
         synchronized (lock) {
            handleMap.remove(key(activity));
         }
         result.setException(e);
         return result;
      }

      final SimpleActivityRuntime<T> finalActivityRuntime = activityRuntime;
      // Turns cancelling the returned future, as cancelActivity does, into a
      // CancelationRequestedActivityEvent for the activity, unless the activity already reports
      // itself canceled.
      Futures.addCallback(result, new FutureCallback<T>() {
         @Override
         public void onSuccess(T result) {
         }

         @Override
         public void onFailure(Throwable t) {
            // if the activity future is canceled then notify the activity
            if (t instanceof CancellationException &&
                finalActivityRuntime.getFuture().isCancelled()) {

               SimpleActivity<T> activity = finalActivityRuntime.getActivity();
               if (!activity.isCanceled()) {
                  finalActivityRuntime.getActivity().onActivityEvent(this, new CancelationRequestedActivityEvent(this));
               }
            }
         }
      });

      return result;
   }

   /**
    * The persisted record is deleted and the map entry removed before the future is settled, so a
    * callback that resubmits the same handle starts a new activity. A recorded error takes
    * precedence over the result.
    */
   protected <T> void completeActivity(SimpleActivityRuntime<T> activityRuntime) {
      SimpleActivity<T> activity = activityRuntime.getActivity();

      activityDao.delete(activity);
      synchronized (lock) {
         handleMap.remove(key(activity));
      }

      // set future
      if (activity.getError() != null) {
         activityRuntime.getFuture().setException(activity.getError());
      } else {
         activityRuntime.getFuture().set(activity.getResult());
      }

      // end diagnostics
      diagnostics.endActivityIdle(activityRuntime, activityRuntime.getPhase(), null);
      diagnostics.endActivity(activityRuntime);
   }

   /**
    * The event is delivered on the caller's thread, outside lock.
    */
   public void sendEvent(String handle, Class<? extends SimpleActivity<?>> activityClass, ActivityEvent event) throws ActivityNotFound {
      SimpleActivityRuntime<?> activityRuntime;

      synchronized (lock) {
         activityRuntime = handleMap.get(key(handle, activityClass));
      }

      if (activityRuntime == null) {
         throw new ActivityNotFound(handle);
      }

      if (!activityRuntime.getActivity().getClass().equals(activityClass)) {
         throw new ActivityNotFound(handle);
      }

      activityRuntime.getActivity().onActivityEvent(event.getSource(), event);
   }

   /**
    * Cancelling the future triggers the callback registered in submit, which forwards a
    * cancellation-request event to the activity.
    */
   public void cancelActivity(String handle, Class<? extends SimpleActivity<?>> activityClass, boolean mayInterruptIfRunning) {
      SimpleActivityRuntime<?> activityRuntime;
      synchronized (lock) {
         activityRuntime = handleMap.get(key(handle, activityClass));
         if (activityRuntime == null) {
            throw new ActivityNotFound(handle);
         }
      }

      activityRuntime.getFuture().cancel(mayInterruptIfRunning);
   }

   /**
    * T is chosen by the caller and unchecked against the activity's real result type.
    */
   public <T> void addCallback(String handle, Class<? extends SimpleActivity<?>> activityClass, FutureCallback<? super T> callback) {
      SimpleActivityRuntime<T> activityRuntime;

      synchronized (lock) {
         activityRuntime = (SimpleActivityRuntime<T>) handleMap.get(key(handle, activityClass));
      }

      if (activityRuntime == null) {
         throw new ActivityNotFound(handle);
      }

      Futures.addCallback(activityRuntime.getFuture(), callback);
   }

   @Override
   public synchronized void onApplicationEvent(ContextRefreshedEvent event) {
      if (this.executorService != null) {
         return;
      }

      this.applicationContext = event.getApplicationContext();
      logger.debug("Set application context {}", this.applicationContext);

      final CustomizableThreadFactory threadFactory = new CustomizableThreadFactory(workerName);
      // Daemon threads named with the workerName prefix do not keep the JVM alive at shutdown.
      threadFactory.setDaemon(true);
      this.executorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(workerCount, threadFactory));

      // Each worker holds one pool thread, which is why the pool size equals workerCount.
      for (int i = 0; i < workerCount; i++) {
         scheduleWorker(i);
      }

      // schedule activity resume
      resumePersistedActivities();
   }

   /**
    * If a worker's future fails, the fallback logs it and schedules a replacement with the same
    * index on the same pool, so the worker count is restored.
    */
   private ListenableFuture<Void> scheduleWorker(final int i) {
      SimpleActivityWorker activityWorker = new SimpleActivityWorker();
      this.applicationContext.getAutowireCapableBeanFactory().autowireBean(activityWorker);
      final ListenableFuture<Void> listenableFuture = this.executorService.submit(activityWorker, (Void) null);

      Futures.withFallback(listenableFuture, new FutureFallback<Void>() {
         @Override
         public ListenableFuture<Void> create(Throwable t) throws Exception {
            logger.warn("Activity worker {}-{} failed. Creating a new worker", workerName, i, t);
            return scheduleWorker(i);
         }
      }, executorService);

      return listenableFuture;
   }

   private void suspendSubmission() {
      synchronized (lock) {
         suspendedSubmission = true;
      }
   }

   /**
    * The flag is cleared first so the replayed submits are not parked again. submit re-enters
    * lock, which Java monitors allow. Replays run in FIFO order at NORMAL priority from the first
    * phase, whatever priority the caller originally asked for.
    */
   private void resumeSubmission() {
      synchronized (lock) {
         suspendedSubmission = false;
         logger.debug("Resumed activity submission.");
         // submit queued activities
         assert submissionQueue.size() == submissionFutureQueue.size();
         while (!submissionQueue.isEmpty()) {
            SimpleActivity activity = submissionQueue.remove();
            final SettableFuture future = submissionFutureQueue.remove();
            logger.debug("Submitting activity {} which was queued due to resuming interrupted activities.", activity.getClass().getSimpleName());
            ListenableFuture<?> submitFuture =
                  submit(activity, SimpleActivityPriority.NORMAL, SimpleActivity.PHASES.phaseBegin(), ActivityLifeCycle.QUEUED, null, future);
            // submit returns a different future for a duplicate handle, a disabled executor or a
            // bean failure. Its outcome is copied into the parked future the original caller
            // holds.
            if (submitFuture != future) {
               Futures.addCallback(submitFuture, new FutureCallback() {
                  @Override
                  public void onSuccess(Object result) {
                     future.set(result);
                  }
                  @Override
                  public void onFailure(Throwable t) {
                     future.setException(t);
                  }
               });
            }
         }
      }
   }

   /**
    * The fixed handle makes concurrent calls share one resume run through the duplicate check in
    * submit.
    */
   public <T> ListenableFuture<?> resumePersistedActivities() {
      ResumePersistedActivity resumeActivity = new ResumePersistedActivity(RESUME_ACTIVITY_HANDLE);
      return submit(resumeActivity);
   }

   /**
    * Clears only the disabled flag. Submission stays suspended until a resume activity runs, so
    * new submits are parked until then.
    */
   public void enable() {
      synchronized (lock) {
         isEnabled = true;
         activityScheduler.resume();
      }
   }

   public void disable() {
      synchronized (lock) {
         // Clearing handleMap forgets every registered runtime, so sendEvent, cancelActivity and
         // addCallback then throw ActivityNotFound for them.
         activityScheduler.suspend();
         activityScheduler.clear();
         handleMap.clear();
         isEnabled = false;
         suspendSubmission();
      }
   }

   /**
    * Two activities collide only if both the handle and the concrete class match.
    */
   private Pair<String, ?> key(SimpleActivity<?> activity) {
      return key(activity.getHandle(), activity.getClass());
   }

   private Pair<String, ?> key(String handle, Class<?> activityClass) {
      return Pair.of(handle, activityClass);
   }
}
