/*
 * Drives the endpoint's runtime configuration through a small state machine. start() moves NEW to
 * INITIALIZING and submits an initial build task to the scheduled executor. That task fills a
 * fresh child Spring context by running each StateBuilder in order. On success it becomes the
 * active state and periodic rebuilds are scheduled; an ordinary failure schedules another attempt,
 * and a fatal failure ends in FAILED. Each rebuild runs every builder's rebuild against a new
 * context and swaps it in, closing the old one, only when some builder reports CHANGED; changes to
 * state and activeState are made while holding mainLock. Every build or rebuild attempt notifies
 * listeners, reports timings to the health collector and records an EndpointReconfigStatus.
 */
package com.vmware.vapi.state.impl;

import com.vmware.vapi.endpoint.admin.ApiEndpointManagementService;
import com.vmware.vapi.endpoint.admin.ApiEndpointReconfigDataService;
import com.vmware.vapi.endpoint.admin.impl.EndpointReconfigStatus;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.FatalConfigurationException;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.diagnostic.DiagnosticHelper;
import com.vmware.vapi.endpoint.diagnostic.DiagnosticLogger;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.ConfigurationEventListener;
import com.vmware.vapi.state.StateBuilder;
import com.vmware.vapi.state.StateManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.time.StopWatch;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The default state manager implementation.
 */
public class DefaultStateManager implements StateManager, StateBuilder,
        ApplicationContextAware, ApiEndpointManagementService {
    private static final Logger LOGGER = Logger.get(DefaultStateManager.class);
    /**
     * Pattern of year-month-day, a literal 'T', 24-hour time and a zone name; formatTime uses it
     * for the start and end times sent to the health collector.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");

    /**
     * When this field is changed, mainLock.lock() should be occurred.
     */
    private volatile State state = State.NEW;
    /**
     * Builders are invoked in list order by both build and rebuild, which iterate this list
     * directly, so it must be set before the first build task runs.
     */
    private List<StateBuilder> builders;
    /**
     * Starts as an empty list so the fire methods loop over nothing when no listeners are
     * injected.
     */
    private List<ConfigurationEventListener> configurationEventListeners =
            Collections.<ConfigurationEventListener>emptyList();

    /**
     * Context from the last successful build or changed rebuild; null until the initial build
     * succeeds. The rebuild task closes the previous value before replacing it, and passes it to
     * builders as the active factory.
     */
    private AbstractApplicationContext activeState;

    /**
     * Lock for changing {@link #state}. The lock should be occurred for every
     * changing of {@link #state}.
     */
    private final ReentrantLock mainLock = new ReentrantLock();

    /**
     * Runs the initial build, its retries, the fixed-delay rebuilds and externally submitted
     * rebuilds.
     */
    private ScheduledExecutorService threadPoolExecutor;

    /**
     * Fixed delay between the end of one rebuild and the start of the next.
     * configureStateCheckInterval overwrites it when the property is above zero, and the value
     * current when the initial build finishes is the one passed to scheduleWithFixedDelay.
     */
    private int stateCheckIntervalSeconds = 240; // 4 min
    /**
     * Delay before the first scheduled rebuild, overwritten the same way as the interval.
     */
    private int stateCheckDelaySeconds = 240; // 4 min
    // set initialStateBuildRetrySeconds in a system property in seconds
    // to specify the retry interval if the initialization fails .
    private int initialStateBuildRetrySeconds = 60; // 1 min
    /**
     * Delay used both when rescheduling a failed, non-fatal initial build and in the retry log
     * message.
     */
    private final int initialStateBuildDelaySeconds = 5; // 5 sec
    /**
     * Name of the system property that init reads into initialStateBuildRetrySeconds.
     */
    private static final String INIT_RETRY_SEC_SYS_PROP =
            "initRetrySec";

    /**
     * Parent of every state context built by createStateBeansContext.
     */
    private ApplicationContext applicationContext;
    /**
     * Creates the stopwatches that time a whole build or rebuild and each builder within it.
     */
    private DiagnosticLogger diagnosticLogger;
    private DiagnosticHelper diagnosticHelper;
    /**
     * Receives one status record per build or rebuild attempt, whether it succeeded or not.
     */
    private ApiEndpointReconfigDataService reconfigDataService;

    /**
     * Marked orange on a failed attempt and green with start and end times on every attempt that
     * reaches fireConfigurationFinished.
     */
    private HealthStatusCollector collector;

    /**
     * Set initialStateBuildRetrySeconds if system property is specified
     */
    void init() {
        String initRetrySec = System.getProperty(INIT_RETRY_SEC_SYS_PROP);
        if (initRetrySec != null) {
            LOGGER.debug("System property {0}={1} found.",
                    INIT_RETRY_SEC_SYS_PROP, initRetrySec);
            try {
                // Any parsable int, including zero or a negative number, is stored as given; for
                // example "30" gives 30, while "abc" keeps the default 60 and logs a warning.
                initialStateBuildRetrySeconds = Integer.valueOf(initRetrySec);
                LOGGER.debug("Valid value for {0}={1}.", INIT_RETRY_SEC_SYS_PROP,
                        initialStateBuildRetrySeconds);

            } catch (NumberFormatException e) {
                LOGGER.warn(e, "Invalid value {0} for {1}. Using default value {2}",
                        initRetrySec, INIT_RETRY_SEC_SYS_PROP,
                        initialStateBuildRetrySeconds);
            }
        }
        LOGGER.info("In case of failure to initialize will retry in {0}",
                initialStateBuildRetrySeconds);
    }

    @Override
    public State state() {
        // The field is volatile, so this read needs no lock and sees the latest write from any
        // thread.
        return state;
    }

    @Override
    public void start() {
        // Holding the lock makes the check of NEW and the switch to INITIALIZING one step, so two
        // concurrent start calls cannot both submit a build.
        lock();
        try {
            switch (state()) {
            case NEW:
                // The first initialization
                // null activeState means that build wasn't finished successfully
                setInitializing();
                threadPoolExecutor.submit(buildInitialState());
                break;
            case SHUTDOWN_REQUESTED:
                // This is possible when shutdown() has been invoked
                // by the app server, but we are still here
                LOGGER.debug("Runtime state manager is shutting " +
                        "down. Not starting.");
                break;
            case SHUTDOWN:
                // This is the same case with shutdown requested, but we have
                // finished shutting down
                LOGGER.debug("Runtime state manager has already shut down." +
                        " Not starting.");
                break;
            case INITIALIZING:
                //we cant be start() twice.
                throw new IllegalStateException("start() MUST NOT be called while " +
                        "in INITIALIZING state");
            case MONITORING:
                // we cant be start() after initialized.
                throw new IllegalStateException("start() MUST NOT be called while " +
                        "in MONITORING state");
            case FAILED:
                // we cant be start() after initialized.
                throw new IllegalStateException("start() MUST NOT be called while " +
                        "in FAILED state");
            }
        } finally {
            unlock();
        }
    }

    /**
     * This runs only in the thread running {@link ScheduledExecutorService}.
     */
    Runnable buildInitialState() {
        // A new Runnable is created on each call, so every retry from reScheduleBuildInitialState
        // runs a fresh build with a fresh context.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    doInitialConfig();
                } catch (Throwable e) {
                    // Makes sure the exception is logged.
                    LOGGER.error(e, "Initial configuration attempt completed with exception");
                    // The task was submitted to an executor, which keeps an escaping exception in
                    // its future instead of printing it; the log above is the only visible trace,
                    // and this run schedules no retry.
                    throw e;
                }
            }

            private void doInitialConfig() {
                LOGGER.info("Start initializing API Endpoint runtime state."
                        + " State check interval {0} sec.",
                    stateCheckIntervalSeconds);
                // Remains null unless every builder succeeded; null selects the retry or fail
                // branch below.
                GenericApplicationContext newActiveState = null;

                LOGGER.info("Creating runtime state context.");
                GenericApplicationContext stateBeansContext = createStateBeansContext();
                boolean fatalErrorHasOccured = false;

                try {
                    // build returns false for ConfigurationException or any other Exception and
                    // throws only FatalConfigurationException, which sets the fatal flag instead
                    // of leaving the method.
                    boolean allBuildersSucceeded =
                        build(stateBeansContext);
                    if (allBuildersSucceeded) {
                        LOGGER.debug("All builders succeeded.");
                        newActiveState = stateBeansContext;
                    } else {
                        LOGGER.debug("Some of the state builders have failed on initialBuild.");
                    }
                } catch (FatalConfigurationException e) {
                    LOGGER.error(e, "Failed to create the configuration.");
                    fatalErrorHasOccured = true;
                }


                // The lock is taken only after building, so slow builders never block start or
                // other holders of the lock; the state is read again here because it may have
                // changed while the build ran.
                lock();
                try {
                    switch (state) {
                    case NEW:
                        // start sets INITIALIZING before submitting this task, so NEW cannot be
                        // seen here.
                        throw new IllegalStateException("no way to happen");
                    case SHUTDOWN_REQUESTED:
                        // In both shutdown states the built context is not activated and no
                        // rebuild is scheduled.
                        LOGGER.debug("Runtime state manager is shutting " +
                                "down. Will NOT monitor.");
                        break;
                    case SHUTDOWN:
                        LOGGER.debug("Runtime state manager has shut down." +
                               "It seems shutdown() timed out waiting " +
                               "for initialize() task to finish.");
                        break;
                    case INITIALIZING:
                        if (newActiveState != null) {
                            // Successful initial build
                            activeState = newActiveState;
                            LOGGER.debug("Scheduling runtime state refresh after {0} {1}.",
                                stateCheckIntervalSeconds, TimeUnit.SECONDS);
                            // With the defaults of 240 and 240 the first rebuild runs four minutes
                            // after this point and each later one four minutes after the previous
                            // one finishes. The rebuild Runnable catches every Throwable, so a
                            // failed rebuild does not cancel this schedule.
                            threadPoolExecutor.scheduleWithFixedDelay(rebuildState(),
                                    stateCheckDelaySeconds,
                                    stateCheckIntervalSeconds,
                                    TimeUnit.SECONDS);
                            setMonitoring();
                        } else {
                            // A fatal error closes the context and parks the manager in FAILED
                            // with no further attempts.
                            if (fatalErrorHasOccured) {
                                LOGGER.error("Setting state to failed. The application will exit.");
                                stateBeansContext.close();
                                state = State.FAILED;
                            } else {
                                LOGGER.info("Initial state build failed. Will retry after {0} seconds.",
                                    initialStateBuildDelaySeconds);
                                // The state stays INITIALIZING, so the rescheduled attempt, five
                                // seconds later, lands in this same case.
                                stateBeansContext.close();
                                // stay in initializing state waiting this task to be rescheduled for execution.
                                reScheduleBuildInitialState();
                            }
                        }
                        break;
                    case MONITORING:
                        throw new IllegalStateException("no way to happen");
                    case FAILED:
                        throw new IllegalStateException("no way to happen");
                    }
                } finally {
                    unlock();
                }
            }
        };
    }

    /**
     * Reschedules the initial state build task.
     */
    void reScheduleBuildInitialState() {
        // One-shot scheduling; if that attempt also fails without a fatal error, it schedules the
        // next attempt itself, and so on.
        threadPoolExecutor.schedule(buildInitialState(),
                initialStateBuildDelaySeconds, TimeUnit.SECONDS);
    }

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext) {
        configureStateCheckInterval(stateBeansContext);
    }

    void configureStateCheckInterval(GenericApplicationContext stateBeansContext) {
        // Refreshes the context if no one has done so yet, so the localProperties bean can be
        // read. If that bean is absent, getBean throws, and build treats the exception as a
        // failure that is retried.
        initContextIfNeeded(stateBeansContext);
        Properties props = stateBeansContext.getBean("localProperties", Properties.class);
        PropertiesConfigurationHelper propsHelper = new PropertiesConfigurationHelper(props);

        // Zero means keep the current field value. For example, "120" sets the interval to 120,
        // while "0", a negative number or an unparsable value keeps the current value: 240 on the
        // first run, or the last valid value set.
        int stateCheckIntervalSecProperty = 0;
        try {
            stateCheckIntervalSecProperty = propsHelper.getStateCheckIntervalSec();
            LOGGER.info("State check interval property found {0}.", stateCheckIntervalSecProperty);
        } catch (NumberFormatException e) {
            LOGGER.error(e, "Invalid value for state check interval.");
        }
        if (stateCheckIntervalSecProperty > 0) {
            stateCheckIntervalSeconds = stateCheckIntervalSecProperty;
            LOGGER.debug("Initialized state check interval to {0}",
                stateCheckIntervalSecProperty);
        } else {
            LOGGER.warn("State check interval property not found or " +
                "is 0. Using value {0} seconds.", stateCheckIntervalSeconds);
        }

        // Same rule as the interval: only a value above zero replaces stateCheckDelaySeconds.
        int stateCheckDelayProperty = 0;
        try {
            stateCheckDelayProperty = propsHelper.getStateCheckDelaySecProperty();
            LOGGER.info("State check delay property found {0}.", stateCheckDelayProperty);
        } catch (NumberFormatException e) {
            LOGGER.error(e, "Invalid value for state check delay.");
        }
        if (stateCheckDelayProperty > 0) {
            stateCheckDelaySeconds = stateCheckDelayProperty;
            LOGGER.debug("Initialized state check delay to {0}",
                stateCheckDelayProperty);
        } else {
            LOGGER.warn("State check delay property not found or " +
                "is 0. Using value {0} seconds.", stateCheckDelaySeconds);
        }
    }

    @Override
    public RebuildResult rebuild(BeanFactory active,
            GenericApplicationContext newState) throws Exception {
        // The fields are updated on every rebuild, but the rebuild already scheduled with
        // scheduleWithFixedDelay keeps the delay and interval it was given. Returning NONE means
        // this builder alone never causes a context swap.
        configureStateCheckInterval(newState);
        return RebuildResult.NONE;
    }

    @Override
    public String name() {
        // Used in the "Invoking" log lines and to derive the diagnostic stopwatch key for this
        // builder.
        return "state-manager";
    }

    public void setThreadPoolExecutor(ScheduledExecutorService threadPoolExecutor) {
        this.threadPoolExecutor = threadPoolExecutor;
    }

    public void setBuilders(List<StateBuilder> builders) {
        this.builders = builders;
    }

    public void setDiagnosticLogger(DiagnosticLogger diagnosticLogger) {
        this.diagnosticLogger = diagnosticLogger;
    }

    public void setDiagnosticHelper(DiagnosticHelper diagnosticHelper) {
        this.diagnosticHelper = diagnosticHelper;
    }

    GenericApplicationContext createStateBeansContext() {
        // With the application context as parent, builders can resolve beans from the main
        // context, while beans they register stay in this disposable child.
        return new GenericApplicationContext(applicationContext);
    }

    private void initContextIfNeeded(AbstractApplicationContext context) {
        // GenericApplicationContext allows a single refresh, so this check lets build and
        // configureStateCheckInterval both call it on the same context.
        if (!context.isActive()) {
            context.refresh();
        }
    }

    /**
     * True if all builders succeeded
     * false if some of the builders failed and should be retried.
     *
     * @throws FatalConfigurationException
     */
    boolean build(GenericApplicationContext stateBeansContext)
            throws FatalConfigurationException {
        // Stays false unless the builder loop completes. For example, with three builders where
        // the second throws ConfigurationException, the third is not invoked, the result is false
        // and that exception's message is recorded.
        boolean result = false;
        // Remains empty on success, so the recorded status carries no message then.
        String configMessageString = "";
        StopWatch configurationStopWatch =
                diagnosticLogger.createStopWatch(
                        "ENDPOINT:name=configurationBuildtime");
        configurationStopWatch.start();
        fireConfigurationStarted();
        long startTime = System.currentTimeMillis();
        try {
            try {
                initContextIfNeeded(stateBeansContext);
                // The first failing builder ends the loop, so later builders are not run in that
                // attempt.
                for (StateBuilder b : builders) {
                    LOGGER.info("Invoking {0}", b.name());
                    String loggingKey = diagnosticHelper.generateBuilderLoggingKey(b.name());
                    StopWatch watch = diagnosticLogger.createStopWatch(loggingKey);
                    watch.start();
                    try {
                        b.buildInitial(stateBeansContext);
                    } catch (NoClassDefFoundError e) {
                        LOGGER.error(e, "NoClassDefFoundError occurred while building initial state of builder {0}!",
                                b.name());
                        // NoClassDefFoundError is an Error, which the Exception handlers below
                        // would not catch; wrapping it is what routes it to the fatal path and the
                        // FAILED state.
                        throw new FatalConfigurationException(e);
                    } finally {
                        watch.stop();
                    }
                }
                // If we reached here then all builders have succeeded.
                result = true;

            } catch (FatalConfigurationException e) {
                configMessageString = e.getMessage();
                throw e;

            } catch (ConfigurationException e) {
                configMessageString = e.getMessage();
                LOGGER.error(e, "Could not initialize endpoint runtime state.");

            } catch (Exception e) {
                configMessageString = e.getMessage();
                //result is false, result will be false if any unexpected
                //runtime exception occurred
                LOGGER.error(e, "Unexpected error while initializing endpoint runtime state.");
            }

            // Reached only when no exception leaves the inner try, so a fatal failure produces no
            // finished event or health update for that attempt.
            long endTime = System.currentTimeMillis();
            fireConfigurationFinished(result, startTime, endTime);
        } finally {
            configurationStopWatch.stop();
            // Runs on every outcome, including a fatal one, recording an initial-build status
            // (isReconfig false).
            updateEdnpointReconfigStatus(false, result, configMessageString);
        }
        return result;
    }

    /**
     * Unlike build, any builder exception is rethrown here, and the finished event fires in the
     * finally block, so every rebuild attempt reports its timings.
     */
    StateBuilder.RebuildResult rebuild(GenericApplicationContext stateBeansContext)
            throws Exception {
        StopWatch configurationStopWatch = diagnosticLogger.createStopWatch(
                "ENDPOINT:name=configurationBuildtime");

        configurationStopWatch.start();
        fireConfigurationStarted();
        long startTime = System.currentTimeMillis();
        RebuildResult result = RebuildResult.NONE;
        String configMessageString = "";
        boolean configResult = false;
        try {
            try {
                initContextIfNeeded(stateBeansContext);
                for (StateBuilder b : builders) {
                    LOGGER.info("Invoking rebuild {0}", b.name());
                    String loggingKey = diagnosticHelper.generateBuilderLoggingKey(b.name());
                    StopWatch watch = diagnosticLogger.createStopWatch(loggingKey);
                    watch.start();
                    try {
                        // Builders after one that reported CHANGED still run, so all of them fill
                        // the same new context. For example, NONE, CHANGED, NONE gives CHANGED.
                        // Before the first successful build, activeState passed here is null.
                        RebuildResult r = b.rebuild(activeState, stateBeansContext);
                        if (r == RebuildResult.CHANGED) {
                            LOGGER.info("State has been changed by {0}", b.name());
                            result = RebuildResult.CHANGED;
                        }
                    } finally {
                        watch.stop();
                    }
                }
                // Marks only that every builder completed; it is independent of whether the result
                // is CHANGED or NONE.
                configResult = true;
            } catch (Exception e) {
                configMessageString = e.getMessage();
                throw e;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            fireConfigurationFinished(configResult, startTime, endTime);
            configurationStopWatch.stop();
            updateEdnpointReconfigStatus(true, configResult, configMessageString);
        }
        return result;
    }

    /**
     * This runs only in the thread running {@link ScheduledExecutorService}.
     */
    Runnable rebuildState() {
        // Also used by submitReconfig. Swallowing every Throwable keeps the fixed-delay schedule
        // alive, because an exception escaping a periodic task stops its later runs.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    doReconfig();
                } catch (Throwable e) {
                    // Makes sure the exception is logged.
                    LOGGER.error(e, "Reconfiguration attempt failed with exception");
                }
            }

            private void doReconfig() throws Exception {
                LOGGER.debug("Start rebuilding API Endpoint runtime "
                        + "state. State check interval {0} sec.",
                    stateCheckIntervalSeconds);
                GenericApplicationContext newActiveState = null;

                LOGGER.info("Creating runtime state context.");
                GenericApplicationContext stateBeansContext = createStateBeansContext();
                // Rebuilding state.
                RebuildResult r;
                try {
                    r = rebuild(
                            stateBeansContext);
                } catch (Throwable e) {
                    // The unused new context is closed; the active state keeps serving unchanged.
                    stateBeansContext.close();
                    throw e;
                }
                // With no change, the new context is discarded without taking the lock and the
                // current active state stays in place.
                if (r == RebuildResult.NONE) {
                    LOGGER.info("No changes. Skip rebuilding state.");
                    stateBeansContext.close();
                    return;

                } else {
                    newActiveState = stateBeansContext;
                }

                lock();
                try {
                    switch (state) {
                    case NEW:
                        // A rebuild submitted through submitReconfig can reach here in NEW,
                        // INITIALIZING or FAILED. The exception then goes up to run(), where it is
                        // logged, and the finally below still releases the lock.
                        throw new IllegalStateException("no way to happen");
                    case SHUTDOWN_REQUESTED:
                        LOGGER.debug("Runtime state manager is shutting " +
                                "down. Will NOT monitor.");
                        break;
                    case SHUTDOWN:
                        LOGGER.debug("Runtime state manager has shut down." +
                               "It seems shutdown() timed out waiting " +
                               "for initialize() task to finish.");
                        break;
                    case INITIALIZING:
                        throw new IllegalStateException("no way to happen");
                    case MONITORING:
                        // Always non-null at this point, since the NONE case returned earlier.
                        if (newActiveState != null) {
                            // Close the previous active state and replace the reference
                            activeState.close();
                            activeState = newActiveState;
                            LOGGER.info("State changed.");
                        }
                        break;
                    case FAILED:
                        throw new IllegalStateException("no way to happen");
                    }
                } finally {
                    unlock();
                }
            }
        };
    }

    void lock() {
        LOGGER.info("lock");
        // Reentrant, so a thread that already holds the lock may take it again, but it must call
        // unlock once for each lock.
        mainLock.lock();
    }

    void unlock() {
        LOGGER.info("unlock");
        mainLock.unlock();
    }

    @Override
    public void shutdown() {
        // Only logs; moving to SHUTDOWN_REQUESTED and SHUTDOWN is done through the protected
        // setters below.
        LOGGER.info("shutdown");
    }

    protected void setInitializing() {
        // These setters do not lock. Callers in this class hold mainLock when changing the state,
        // as the field comment requires.
        state = State.INITIALIZING;
    }

    protected void setMonitoring() {
        state = State.MONITORING;
    }

    protected void setShutdownRequested() {
        state = State.SHUTDOWN_REQUESTED;
    }

    protected void setShutdown() {
        state = State.SHUTDOWN;
    }

    @Override
    public AbstractApplicationContext getActiveState() {
        // Read without the lock; it returns null before the first successful build and may be
        // replaced by a later rebuild.
        return activeState;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void setConfigurationEventListeners(
            List<ConfigurationEventListener> configurationEventListeners) {
        // Replaces the default empty list; listeners are called in list order by both fire
        // methods.
        this.configurationEventListeners = configurationEventListeners;
    }

    int getInitialStateBuildRetrySeconds() {
        return initialStateBuildRetrySeconds;
    }

    public int getStateCheckIntervalSeconds() {
        return stateCheckIntervalSeconds;
    }

    public int getStateCheckDelaySeconds() {
        return stateCheckDelaySeconds;
    }


    void setActiveState(AbstractApplicationContext activeState) {
        // Replaces the reference only, leaving the previous context open, unlike the swap in the
        // rebuild task, which closes it first.
        this.activeState = activeState;
    }

    private void fireConfigurationStarted() {
        for (ConfigurationEventListener listener : configurationEventListeners) {
            listener.onConfigurationStarted();
        }
    }

    private void fireConfigurationFinished(
            boolean configSuccess, long startTime, long endTime) {
        if (!configSuccess) {
            // Only failed attempts mark the application-error status orange; the green timing
            // report below is sent on every call.
            collector.orange("com.vmware.vapi.endpoint.applicationError");
        }
        String start = formatTime(startTime);
        String end = formatTime(endTime);
        collector.green("com.vmware.vapi.endpoint.healthStatusProducedTimes",
                                    start, end);
        for (ConfigurationEventListener listener : configurationEventListeners) {
            listener.onConfigurationFinished();
        }
    }

    @Override
    public void submitReconfig() {
        LOGGER.info("Externally submitted request for reconfiguration!");
        // Zero delay runs a one-shot rebuild on the same executor; the periodic fixed-delay
        // schedule continues unchanged.
        threadPoolExecutor.schedule(rebuildState(), 0, TimeUnit.SECONDS);
    }

    public void setReconfigDataService(ApiEndpointReconfigDataService reconfigDataService) {
        this.reconfigDataService = reconfigDataService;
    }

    public void setHealthStatusCollector(HealthStatusCollector collector) {
        this.collector = collector;
    }

    private void updateEdnpointReconfigStatus(boolean isReconfig,
            boolean success, String message) {
        EndpointReconfigStatus status = new EndpointReconfigStatus();
        status.setReconfig(isReconfig);
        status.setSuccess(success);
        status.setMessage(message);
        // The timestamp is taken when the status is recorded, which is after the attempt has
        // finished rather than when it started.
        status.setTimestamp(System.currentTimeMillis());
        // Record every configuration attempt
        reconfigDataService.addData(status);
    }

    private String formatTime(Long millisecodns) {
        // The long arguments from the callers are boxed into the Long parameter and unboxed again
        // for the Date constructor.
        Date date = new Date(millisecodns);
        return TIMESTAMP_FORMAT.format(date);
    }
}
