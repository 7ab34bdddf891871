package com.vmware.vapi.endpoint.main;

import com.vmware.vapi.endpoint.common.TimeHelper;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.StateManager;
import com.vmware.vim.featurestateswitch.FeatureState;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Container class that starts the api endpoint service with only a
 * configuration file parameter.
 */
public class ApiEndpointServer {

    private static final String CONFIG_PROPERTY = "config";
    private static final String STARTUP_TIMEOUT_PROP = "startTimeout";

    // 1 hour in milliseconds
    private static final long DEFAULT_START_TIMEOUT = 3600000L;

    /**
     * Process exit status when the config property is absent; the state manager failure below
     * exits with status 1.
     */
    private static int CONFIG_LOCATION_MISSING = 2;
    private static int STATE_MANAGER_FAILED = 1;

    private static final Logger LOGGER = Logger.get(
            ApiEndpointServer.class);

    // Application state
    private static volatile ClassPathXmlApplicationContext applicationContext;
    private static volatile StateManager stateManager;

    /**
     * Registered only after loadApplicationContext has assigned both fields, so neither is null
     * here. The state manager is shut down before its owning context is closed.
     */
    private static final Thread shutdownHook = new Thread("shutdown-hook") {

        @Override
        public void run() {
            LOGGER.info("Start shutting down...");

            stateManager.shutdown();
            applicationContext.close();

            LOGGER.info("Shutdown.");
        }
    };

    /**
     * Only logs; the failing thread still dies and the process keeps running.
     */
    private static final Thread.UncaughtExceptionHandler
    defaultUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(final Thread t, final Throwable e) {
            LOGGER.error(e, "Unexpected error on thread {0}", t);
        }
    };

    /**
     * Main entry point.
     *
     * @param args command line arguments (not used)
     * @throws Exception if init fails
     */
    public static void main(final String[] args) throws Exception {
        // Installed before the context loads, so failures on threads started during loading are
        // logged too.
        Thread.setDefaultUncaughtExceptionHandler(
                defaultUncaughtExceptionHandler);
        // init FSS data
        FeatureState.init();

        // The deadline counts from before the context loads, so loading time uses up part of the
        // timeout. With the default 3600000 ms and start at 500, the deadline is 3600500.
        final long start = TimeHelper.elapsedTimeMillis();
        final long timeout = getStartTimeout();
        final long deadline = start + timeout;

        loadApplicationContext();

        // An exit at the missing-config check happens before this line, so the hook never sees
        // unassigned fields.
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        stateManager.start();

        if (!waitForStateManagerToStart(deadline)) {
            LOGGER.error("Failed to initialize state manager. Exiting...");

            System.err.println();
            System.err.println(
                    "FATAL: Failed to initialize state manager. Please, "
                    + "check log files for errors.");

            // System.exit runs the shutdown hook, which stops the state manager and closes the
            // context.
            System.exit(STATE_MANAGER_FAILED);
        }

        LOGGER.info("Application started successfully in {0} milliseconds.",
                TimeHelper.elapsedTimeMillis() - start);
    }

    /**
     * Loads the application context and the
     * state manager.
     */
    static void loadApplicationContext() {
        final String configProp = System.getProperty(CONFIG_PROPERTY);
        if (configProp == null) {
            LOGGER.error("Configuration location not specified. Use -D{0}=<list"
                    + " of locations> to specify configuration resources.",
                    CONFIG_PROPERTY);
            System.exit(CONFIG_LOCATION_MISSING);
        }

        LOGGER.info("Starting in management node mode.");
        final String[] configurationContexts = {
            "stateBuilders-cis.xml"};

        applicationContext =
                new ClassPathXmlApplicationContext(configurationContexts);

        stateManager = applicationContext.getBean(StateManager.class);
        LOGGER.info("Sucessfully loaded application context");
    }

    /**
     * Waits for the state manager to start.
     *
     * @param deadline point in elapsed time (milliseconds) after which waiting
     *        stops
     * @return true if the state manager was started successfully and false
     *         otherwise
     * @throws InterruptedException if the thread was interrupted
     */
    static boolean waitForStateManagerToStart(final long deadline)
            throws InterruptedException {

        LOGGER.info("Waiting for state manager to initialize ...");
        // Polls every 2 s, so the wait can run up to about 2 s past the deadline. Any state other
        // than MONITORING afterwards counts as failure, including still INITIALIZING when time ran
        // out.
        while (stateManager.state() == StateManager.State.INITIALIZING
                && TimeHelper.elapsedTimeMillis() <= deadline) {
            LOGGER.trace("Waiting for state manager to initialize...");
            Thread.sleep(2000);
        }

        LOGGER.info("State manager is now {0}", stateManager.state());

        return (stateManager.state() == StateManager.State.MONITORING);
    }

    /**
     * Gets the application start timeout value from the system
     * properties if specified, otherwise uses a default value.
     *
     * @return specified or default timeout value in milliseconds
     *
     */
    static long getStartTimeout() {
        final String s = System.getProperty(STARTUP_TIMEOUT_PROP);

        if (s == null) {
            LOGGER.info("Using default start timeout value: {0} milliseconds",
                    DEFAULT_START_TIMEOUT);
            return DEFAULT_START_TIMEOUT;
        }

        try {
            // Any long is accepted. A negative value puts the deadline before start, so startup
            // succeeds only if the state manager is already MONITORING at the first check.
            final long result = Long.parseLong(s);
            LOGGER.debug("Timeout to start: {0} milliseconds", result);
            return result;
        } catch (NumberFormatException e) {
            LOGGER
                    .warn("Invalid start timeout value {0}."
                            + " Use -DstartTimeout=<timeout in milliseconds>.", s);
            LOGGER.info("Using default start timeout value: {0} milliseconds",
                    DEFAULT_START_TIMEOUT);
            return DEFAULT_START_TIMEOUT;
        }
    }
}
