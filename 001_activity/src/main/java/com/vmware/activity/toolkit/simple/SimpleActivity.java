package com.vmware.activity.toolkit.simple;

import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.vmware.activity.events.ActivityEvent;
import com.vmware.activity.events.CancelationRequestedActivityEvent;
import com.vmware.activity.futures.SerializableFuture;
import com.vmware.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityPriority;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <pre>
 * `SimpleActivity` is a simple activity design which is easy to use and convenient to code without parallel programming.
 * </pre>
 * 
 * @param <T> - result of the activity
 */
public abstract class SimpleActivity<T> {

   /**
    * setDone and finish(Future) get their next Phase by calling methods on this shared instance
    * rather than on the activity itself.
    */
   public static final SimpleActivity<?> PHASES = Phases.of(SimpleActivity.class);

   public static final String PHASE_BEGIN = "Begin";
   public static final String PHASE_FINALLY = "Finally";
   /**
    * afterPhase compares phase labels with this value to force progress to 100.
    */
   public static final String PHASE_END = "End!";

   /*
    * This phase is used internally by finish methods that accept a future.
    */
   public static final String PHASE_WAIT_FOR_RESULT_FUTURE = "_AF_WaitForResultFuture";
   /**
    * A single fixed key, so only one finish(Future) can be pending at a time; a second call
    * replaces the first future.
    */
   private static final String RESULT_FUTURE = "_AF_resultFuture";

   /*
    * The future passed to cancellation delays is given this name.
    */
   public static final String DELAY_FUTURE = "__AF-delay-future__";

   static public class ThrottleInfo implements Serializable {

      private static final long serialVersionUID = 1L;

      // used for grouping activities to be throttled together (e.g. target
      // vCenter)
      private String key;

      private int maxCount;

      public ThrottleInfo(final String k, final int mc) {
         key = k;
         maxCount = mc;
      }

      public String getKey() {
         return key;
      }

      public void setKey(final String k) {
         key = k;
      }

      public int getMaxCount() {
         return maxCount;
      }

      public void setMaxCount(final int c) {
         maxCount = c;
      }

      public boolean isThrottled() {
         // A null or empty key, or a maxCount of zero or less, means no throttling.
         return (StringUtils.isNotEmpty(getKey()) && (getMaxCount() > 0));
      }
   }

   @Transient
   private final Logger logger = LoggerFactory.getLogger(getClass());
   @Transient
   private final Logger phaseLogger = logger;

   @Autowired
   private SimpleActivityPropertyAccess cache;

   @Transient
   private final Map<String, Future<?>> outstandingFutures = new ConcurrentHashMap<String, Future<?>>();
   private Map<String, SerializableFuture> completedFutures = new HashMap<String, SerializableFuture>();

   private String handle;
   private String entityId;
   private SimpleActivityPriority priority;
   private ThrottleInfo throttleInfo;

   private boolean isCanceled;
   /**
    * Set by setAsRestored and used once by setupCompletedFutures, which resets it.
    */
   @Transient
   private boolean isRestored;

   private int progress;

   private boolean beforeActivityHooksRun = false;
   private Map<String, Serializable> hookState = new HashMap<String, Serializable>();

   private T result;
   private Throwable error;
   private boolean inFinally = false;

   @Transient
   private boolean isFinallyDone = false;

   /**
    * Holds events that arrive between beforePhase and afterPhase; access is guarded by lock.
    */
   @Transient
   private final Queue<Pair<Object, ActivityEvent>> eventsReceivedInsidePhase =
         new LinkedList<Pair<Object, ActivityEvent>>();
   @Transient
   private boolean blockEvents = false;
   @Transient
   private final Object lock = new Object();
   @Transient
   private final Object phaseLock = new Object();
   @Transient
   private EventBus eventBus = new EventBus();

   @Transient
   private ActivityProgressListener progressListener = new ActivityProgressListener(this);

   public SimpleActivity() {
      super();
   }

   public SimpleActivity(final URI handle, final URI entityId) {
      this(handle.toString(), entityId.toString());
   }

   public SimpleActivity(final String handle, final String entityId) {
      this.handle = handle;
      this.entityId = entityId;
   }

   /**
    * The entityId string goes through URI.create, which throws IllegalArgumentException for
    * invalid URI syntax.
    */
   public SimpleActivity(final URI handle, final String entityId) {
      this(handle, URI.create(entityId));
   }

   protected final Logger getLogger() {
      return this.phaseLogger;
   }

   public Map<String, Future<?>> getOutstandingFutures() {
      return this.outstandingFutures;
   }

   /**
    * Returns a live view of the map's keys, not a copy.
    */
   protected Set<String> getCompletedFutures() {
      return this.completedFutures.keySet();
   }

   public URI getHandleAsUri() {
      return URI.create(getHandle());
   }

   /**
    * Throws when the no-argument constructor was used and no handle was set.
    */
   public String getHandle() {
      if (this.handle == null) {
         throw new RuntimeException(
               "handle not set in activity. Use SimpleActivity(URI handle, URI entityId) or SimpleActivity(String handle, String entityId) to set it");
      }
      return this.handle;
   }

   public URI getEntityIdAsUri() {
      return URI.create(getEntityId());
   }

   public String getEntityId() {
      if (this.entityId == null) {
         throw new RuntimeException(
               "entityId not set in activity. Use SimpleActivity(URI handle, URI entityId) or SimpleActivity(String handle, String entityId) to set it");
      }
      return this.entityId;
   }

   public SimpleActivityPriority getPriority() {
      return this.priority;
   }

   public void setPriority(final SimpleActivityPriority p) {
      this.priority = p;
   }

   public ThrottleInfo getThrottleInfo() {
      return this.throttleInfo;
   }

   public void setThrottleInfo(final ThrottleInfo throttleInfo) {
      this.throttleInfo = throttleInfo;
   }

   public void setHookState(final String key, final Serializable value) {
      synchronized (this.lock) {
         this.hookState.put(key, value);
      }
   }

   @SuppressWarnings("unchecked")
   public <S extends Serializable> S getHookState(final String key) {
      synchronized (this.lock) {
         return (S) this.hookState.get(key);
      }
   }

   public T getResult() {
      return this.result;
   }

   public Throwable getError() {
      return this.error;
   }

   public boolean isInFinally() {
      return this.inFinally;
   }

   public boolean isFinallyDone() {
      return this.isFinallyDone;
   }

   public abstract Phase phaseBegin();

   public Phase phaseFinally() {
      return finish();
   }

   /**
    * 
    * @param name
    *           - handler to be used to get the future for the result
    * @param future
    *           - an outstanding future
    */
   public void registerFuture(final String name, final Future<?> future) {
      logger.trace("[registerFuture] handle={}, entityId={} name={}, future={}, completedFutures={}", handle, entityId,
            name, future, completedFutures);
      // Registering under a name already in use replaces the earlier future.
      this.outstandingFutures.put(name, future);
   }

   /**
    * 
    * @param name
    *           - handler used to register the future used to run the action
    * @throws ExecutionException
    */
   public <S> S getFutureResult(final String name) throws ExecutionException {

      logger.trace("[getFutureResult] handle={}, entityId={}, name={}, completedFutures={}", handle, entityId, name,
            completedFutures);

      // Completed futures are checked first, so a result is readable only after
      // setupCompletedFutures has moved the future across.
      Future<?> future = this.completedFutures.get(name);
      if (future == null) {
         future = this.outstandingFutures.get(name);
         if (future == null) {
            throw new IllegalArgumentException("No future registered with name: " + name);
         }

         throw new IllegalStateException("Future " + name + " is registered but not done");
      }

      try {
         @SuppressWarnings("unchecked")
         final S futureResult = (S) future.get();
         return futureResult;
      } catch (final InterruptedException e) {
         // The set interruption bit is cleared by InterruptedException, thus it is reset
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      } catch (final Exception e) {
         logger.debug("Activity {} failure", this, e);
         throw e;
      }
   }

   public <S> S getUncheckedFutureResult(final String name) {
      try {
         return getFutureResult(name);
      } catch (final ExecutionException e) {
         // The ExecutionException wrapper is dropped; the unchecked exception carries the original
         // cause.
         throw new UncheckedExecutionException(e.getCause());
      }
   }

   public void setCanceled(final boolean v) {
      this.isCanceled = v;
   }

   public boolean isCanceled() {
      return this.isCanceled;
   }

   public boolean getIsRestored() {
      return this.isRestored;
   }

   public void setAsRestored() {
      this.isRestored = true;
   }

   public int getProgress() {
      return this.progress;
   }

   public void setProgress(final int progress) {
      // Progress only increases. An equal or lower value is ignored and posts no event.
      if (progress <= this.progress) {
         return;
      }
      this.progress = progress;
      postEvent(new ActivityProgressEvent(this, progress));
   }

   public boolean isBeforeActivityHooksRun() {
      return this.beforeActivityHooksRun;
   }

   public void setBeforeActivityHooksRun(final boolean v) {
      this.beforeActivityHooksRun = v;
   }

   public Object getPhaseLock() {
      return this.phaseLock;
   }

   /**
    * State sequence: the first call enters finally and returns the finally phase, the second
    * returns the End phase, and any later call throws. The default phaseFinally calls finish(),
    * which makes the second call.
    */
   private final Phase setDone() {
      if (this.isFinallyDone) {
         throw new IllegalStateException("The activity is already completed. Cannot call finish() "
               + "after finally phase has completed.");
      }
      if (this.inFinally) {
         this.isFinallyDone = true;
         return new Phase(PHASE_END);
      } else {
         this.inFinally = true;
         return PHASES.phaseFinally();
      }
   }

   /**
    * Helper routine for ending the phase normally with no result
    * 
    * @return
    */
   public Phase finish() {
      return setDone();
   }

   /**
    * Helper routine for ending the phase normally with a result
    * 
    * @param result
    * @return
    */
   public Phase finish(final T result) {
      // The result cannot be changed once finally has begun, but finish() and finish(Throwable)
      // are still allowed there.
      if (this.inFinally) {
         throw new IllegalStateException("The activity is already completed. Cannot invoke finish() "
               + "after finally is done.");
      }
      this.result = result;
      return setDone();
   }

   /**
    * Helper routine for ending the phase with an error
    * 
    * @param error
    * @return
    */
   public Phase finish(final Throwable error) {
      this.error = error;
      return setDone();
   }

   /**
    * Wrap an activity exception. The expectation is that the activity will never get an ExecutionException, so we have
    * to unwrap them here.
    * 
    * @param exception
    * @return
    */
   public Phase finishExecutionException(final ExecutionException exception) {
      // getCause() is declared as Throwable, so finish(Throwable) is chosen even for a null cause,
      // which leaves error null.
      return finish(exception.getCause());
   }

   public Phase finishExecutionException(final ExecutionException e, final String logMessage,
         final Object... logArguments) {
      final Object[] arguments = Arrays.copyOf(logArguments, logArguments.length + 1);
      arguments[logArguments.length] = e.getCause();
      getLogger().error(logMessage, arguments);
      return finishExecutionException(e);
   }

   /**
    * Sometimes a future returned from a sub-activity or an async operation will not result in a value. We walk around
    * this by registering the outstanding future in a phase, transition to a second phase that runs after this one
    * finishes and returns a value. This second phase is a protected routine.
    * 
    * @param future
    * @return
    */
   public Phase finish(final Future<T> future) {
      registerFuture(RESULT_FUTURE, future);
      return PHASES.phase_AF_WaitForResultFuture();
   }

   protected Phase phase_AF_WaitForResultFuture() {
      try {
         // Any failure of the registered future ends the activity through finish(Throwable) with
         // the unwrapped cause.
         final T result = getFutureResult(RESULT_FUTURE);
         return finish(result);
      } catch (final ExecutionException e) {
         return finish(e.getCause());
      }
   }

   public final void onActivityEvent(final Object eventEmitter, final ActivityEvent activityEvent) {
      synchronized (this.lock) {
         logger.trace("[onActivityEvent] handle={}, entityId={}, eventEmitter={}, activityEvent={}", handle, entityId,
               eventEmitter, activityEvent);

         // While a phase runs, events are queued and then delivered in arrival order by
         // afterPhase.
         if (this.blockEvents) {
            logger.trace("[onActivityEvent] queuing event");
            this.eventsReceivedInsidePhase.add(Pair.of(eventEmitter, activityEvent));
         } else {
            logger.trace("[onActivityEvent] delivering event");
            try {
               internalOnActivityEvent(eventEmitter, activityEvent);
            } catch (final Exception e) {
               logger.error("Failed to process event: {} {}", eventEmitter, activityEvent, e);
            }
         }
      }
   }

   private void internalOnActivityEvent(final Object eventEmitter, final ActivityEvent activityEvent) {
      assert Thread.holdsLock(this.lock) : "internalOnActivityEvent called without synchronizing on lock";
      logger.trace("[internalOnActivityEvent] eventEmitter={}, activityEvent={}", eventEmitter, activityEvent);

      if (activityEvent instanceof CancelationRequestedActivityEvent) {
         // Repeated cancel requests return early, so handleActivityEvent sees only the first one.
         if (this.isCanceled) {
            return;
         }
         this.isCanceled = true;
         // Cancel all outstanding futures if activity is marked as one that propagates cancellations
         if (getClass().isAnnotationPresent(PropagateCancelation.class)) {
            logger.trace("Propagating cancel to outstandingFutures");
            for (final Future<?> future : this.outstandingFutures.values()) {
               // This could have performance implications. The assumption here is
               // that there are not a lot of futures running at the same time,
               // otherwise there would have to be a better threading model that
               // issued the cancels outside the lock.
               future.cancel(true);
            }
         }
      }
      handleActivityEvent(eventEmitter, activityEvent);
   }

   public void beforePhase(final Phase phase) {
      synchronized (this.lock) {
         this.blockEvents = true;
         // Progress is raised to the phase's value at its start, and the progress listener stays
         // disabled until afterPhase.
         if (phase.getProgress() > this.progress) {
            setProgress(phase.getProgress());
         }
         this.progressListener.disable();
      }
   }

   public void afterPhase(final Phase phase) {
      synchronized (this.lock) {
         this.blockEvents = false;
         if (!this.eventsReceivedInsidePhase.isEmpty()) {
            logger.trace("[unblockEvents] delivering queued events");
            // A failing event is logged and the remaining ones are still delivered; the queue is
            // cleared only after all have been tried.
            for (final Pair<Object, ActivityEvent> pair : this.eventsReceivedInsidePhase) {
               try {
                  internalOnActivityEvent(pair.getLeft(), pair.getRight());
               } catch (final Exception e) {
                  logger.error("Failed to process event: {}", pair, e);
               }
            }
            this.eventsReceivedInsidePhase.clear();
         }
         // If the phase declares more progress than has been reached, the listener is enabled
         // between the current value and that target. Otherwise only the End phase forces progress
         // to 100.
         if (phase.getProgress() > this.progress) {
            this.progressListener.enable(this.progress, phase.getProgress());
         } else if (phase.getLabel().equals(PHASE_END)) {
            setProgress(100);
         }
      }
   }

   public void setupCompletedFutures() {
      synchronized (this.lock) {
         // After a restore, completedFutures already holds the results; the flag is consumed so
         // the next call rebuilds the map.
         if (this.isRestored) {
            // When restored from DB, all futures are already in completedFutures
            this.isRestored = false;
            return;
         }

         // Refresh the map so futures are not added multiple times
         this.completedFutures.clear();

         for (final Map.Entry<String, Future<?>> entry : this.outstandingFutures.entrySet()) {
            final String name = entry.getKey();
            final Future<?> future = entry.getValue();
            // Every outstanding future must be done by now. The assert only runs with assertions
            // enabled, but SerializableFuture.from throws IllegalArgumentException either way.
            assert future.isDone();
            this.completedFutures.put(name, SerializableFuture.from(future));
         }

         // Cleared after copying, so each future moves to completedFutures exactly once.
         this.outstandingFutures.clear();
      }
   }

   public void handleActivityEvent(final Object eventEmitter, final ActivityEvent activityEvent) {
      logger.trace("[handleActivityEvent] handle={}, entityId={}, default simple activity event handler", handle,
            entityId);
   }

   /**
    * By default an activity is not cancelable; subclasses override this to allow it.
    */
   public boolean isCancelable() {
      return false;
   }

   public Phase phaseException(final Throwable throwable, final Phase phase) {
      getLogger().error("Known exception occurred in phase {}", phase, throwable);
      return finish(throwable);
   }

   public void cancelDelay() {
      // Only the future registered under DELAY_FUTURE is cancelled; other outstanding futures are
      // untouched.
      final Future<?> delayFuture = this.outstandingFutures.get(DELAY_FUTURE);
      if (delayFuture != null) {
         // Worst case the delay finishes as the cancel comes in, but this
         // is ok because any waiting phase of the activity should've performed a get
         // by then, which will throw an interrupted exception, but that will be caught
         // and the phase will end. This all happens before the next phase begins
         delayFuture.cancel(true);
      }
   }

   @Override
   public String toString() {
      // Reads the field directly because getEntityId throws when it is unset.
      final String entityId = this.entityId == null ? "unset entityId" : this.entityId;
      return getClass().getSimpleName() + "(" + entityId + ")";
   }

   public void afterDatabaseLoad() {
   }

   public void addListener(final Object listener) {
      this.eventBus.register(listener);
   }

   public void removeListener(final Object listener) {
      this.eventBus.unregister(listener);
   }

   public void postEvent(final Object event) {
      this.eventBus.post(event);
   }

   public void trackProgress(SimpleActivity<?>... activities) {
      progressListener.track(activities);
   }
}
