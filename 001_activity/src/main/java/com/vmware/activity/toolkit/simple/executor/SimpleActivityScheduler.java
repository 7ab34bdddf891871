package com.vmware.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.vmware.activity.toolkit.simple.RejectedActivityExecutionException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This a manager for the worker threads whose responsibility is to continuously execute activities.
 *
 */
public class SimpleActivityScheduler {
    private static final Logger logger = LoggerFactory.getLogger(SimpleActivityScheduler.class);

    /**
     * Used to transform Futures returned by SimpleActivities
     */
    @Autowired
    private ListenableFutureFactory listenableFutureFactory;

    /**
     * Throttler to ensure activities are run in the correct order
     */
    @Autowired
    private ActivityThrottleController throttler;


    /**
     * The maximum number of activities that that can be queued for execution in this scheduler.
     */
    private int activityLimit;
    /**
     * Lists of runnable SimpleActivities in priority order
     */
    // queued is activities that have not been started yet
    private List<SimpleActivityRuntime<?>> queued = new ArrayList<>();
    // started is activities resubmitted after their futures completed
    private List<SimpleActivityRuntime<?>> started = new ArrayList<>();
    // activities that are waiting for their futures to complete
    private Set<SimpleActivityRuntime<?>> waiting = new HashSet<>();
    // activities currently being executed by a worker
    private Set<SimpleActivityRuntime<?>> executing = new HashSet<>();
    // suspending/resuming execution
    private boolean suspended = false;

    private final Object lock = new Object();

    public SimpleActivityScheduler() {
    }

    public void setThrottler(ActivityThrottleController throttler) {
        this.throttler = throttler;
    }

    public void setActivityLimit(int activityLimit) {
        this.activityLimit = activityLimit;
    }

    public int getActivityLimit() {
        return activityLimit;
    }

    /**
     * Queues an activity for execution unless it is throttled.
     *
     * @param activityRuntime
     * @param <T>
     * @throws RejectedActivityExecutionException if the activity limit has been reached
     */
    protected <T> void queue(SimpleActivityRuntime<T> activityRuntime) throws RejectedActivityExecutionException {
        // The limit counts every activity this scheduler holds, including throttled ones. With
        // activityLimit 10 and 3 queued, 2 started, 4 waiting and 1 executing, the next call is
        // rejected even with nothing throttled. A limit of zero or less rejects every call.
        synchronized (lock) {
            // check if have too many active tasks
            if (queued.size() + started.size() + waiting.size() + executing.size() + throttler.getThrottledCount() >= activityLimit) {
                logger.error("Too many activities: queued={}, started={}, waiting={}, executing={}, throttled={}, limit={}",
                        queued.size(), started.size(), waiting.size(), executing.size(), throttler.getThrottledCount(),
                        activityLimit);
                throw new RejectedActivityExecutionException(new ExecutorBusyException());
            }

            // check for throttling
            if (!throttler.throttle(activityRuntime)) {
                // A throttled activity is not queued here. It reaches queued later, when remove()
                // gets it back from fetchNext.
                queued.add(activityRuntime);
                lock.notifyAll();
            }
        }
    }

    // blocking call for when activities are ready for execution
    protected <T> SimpleActivityRuntime<T> getNextActivityForExecution() throws InterruptedException {
        synchronized (lock) {
            // wait for something to become available
            while ((queued.isEmpty() && started.isEmpty()) || suspended) {
                // The loop re-checks after every wakeup, because another worker may have taken the
                // entry first. While suspended, workers stay here even with work available.
                lock.wait();
            }

            SimpleActivityRuntime<T> activityRuntime;
            // Resubmitted activities go before never-started ones, and both lists are taken in
            // FIFO order.
            if (!started.isEmpty()) {
                activityRuntime = (SimpleActivityRuntime<T>) started.remove(0);
            } else {
                assert !queued.isEmpty();
                activityRuntime = (SimpleActivityRuntime<T>) queued.remove(0);
            }
            // Moving the activity into executing under the same lock keeps it counted against the
            // limit at every moment.
            executing.add(activityRuntime);
            return activityRuntime;
        }
    }

    // called by a listener when an activity is ready to be resubmitted
    private void resubmitActivity(SimpleActivityRuntime<?> activityRuntime) {
        synchronized (lock) {
            waiting.remove(activityRuntime);
            started.add(activityRuntime);
            lock.notifyAll();
        }
    }

    /**
     * The activity must be in waiting before the listener is added. An already-done future runs
     * the listener at once on this thread, and resubmitActivity must find it there.
     */
    protected void waitForFuture(final SimpleActivityRuntime<?> activityRuntime, ListenableFuture<?> listenableFuture) {
        synchronized (lock) {
            // remove from executing
            executing.remove(activityRuntime);
            // add to waiting
            waiting.add(activityRuntime);
        }
        // listen for all futures to be completed
        // then add for continued execution
        listenableFuture.addListener(new Runnable() {
            @Override
            public void run() {
                // The direct executor runs this on the thread that completes the future, or on the
                // caller if the future is already done.
                resubmitActivity(activityRuntime);
            }
        }, MoreExecutors.newDirectExecutorService());

    }

    protected void remove(SimpleActivityRuntime<?> activityRuntime) {
        synchronized (lock) {
            // remove activity from executing
            executing.remove(activityRuntime);

            // check if this activity is throttled; if so release throttle on next activity
            throttler.markComplete(activityRuntime);
            // markComplete comes first so the slot held by the finished activity is free before a
            // successor is fetched. fetchNext may return null.
            SimpleActivityRuntime<?> next = throttler.fetchNext(activityRuntime);
            if (next != null) {
                // A fetched successor goes through throttle() again and may be held back once
                // more.
                if (!throttler.throttle(next)) {
                    queued.add(next);
                    lock.notifyAll();
                }
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            throttler.clear();
            queued.clear();
            started.clear();
            waiting.clear();
            executing.clear();
        }
    }

    /**
     * This only stops workers taking new activities. Running and waiting ones carry on, and
     * queue() still accepts work.
     */
    public void suspend() {
        synchronized (lock) {
            suspended = true;
        }
    }

    public void resume() {
        synchronized (lock) {
            // notifyAll is needed because workers blocked only by suspended wait on lock.
            suspended = false;
            lock.notifyAll();
        }
    }
}
