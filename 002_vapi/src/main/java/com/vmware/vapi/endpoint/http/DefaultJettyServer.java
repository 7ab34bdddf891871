/*
 * Runs an embedded Jetty server for the endpoints, services and filters held in the inherited
 * AbstractServer fields. The constructor builds the thread pool, an optional connection limit and
 * the HTTP connection factories from the endpoint settings. Connectors and the handler tree are
 * built only once, by init, on the first call to start, stop or join. Each request goes to one
 * servlet context at "/" that holds every service and filter, then to a fallback handler that
 * answers 400 if nothing handled it, and then to the request log. A static initializer sends all
 * Jetty logging through the endpoint Logger.
 */
package com.vmware.vapi.endpoint.http;

import com.vmware.vapi.endpoint.config.FatalConfigurationException;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.log.VapiRequestLog;
import com.vmware.vim.vmomi.core.exception.InternalException;
import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.Filter;
import com.vmware.vim.vmomi.server.http.Service;
import com.vmware.vim.vmomi.server.http.StaticContentService;
import com.vmware.vim.vmomi.server.http.impl.AbstractServer;
import com.vmware.vim.vmomi.server.http.impl.HttpEndpoint;
import com.vmware.vim.vmomi.server.http.impl.ServiceImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.ConnectionLimit;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.BlockingArrayQueue;
import org.eclipse.jetty.util.ByteArrayISO8859Writer;
import org.eclipse.jetty.util.log.AbstractLogger;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Jetty HTTP server.
 *
 * <p>Unless otherwise specified, this class is not thread safe.
 */
public class DefaultJettyServer extends AbstractServer {

    /**
     * Shared logger: JettyLogWrapper's no-argument constructor writes to it, and so does this
     * class's own start, stop and error logging.
     */
    private static final Logger log = Logger.get(DefaultJettyServer.class);

    static {
        // Disable the JSR-199 compiler in Jasper
        System.setProperty("org.apache.jasper.compiler.disablejsr199", "true");

        // Runs once when the class loads, so from then on Jetty's global log and every logger it
        // creates through newLogger go to the endpoint Logger.
        Log.setLog(new JettyLogWrapper());
    }

    /**
     * Adapts Jetty's AbstractLogger to the endpoint Logger. The variants that take arguments check
     * the level before calling format, so disabled levels do no string work, while the Throwable
     * variants always forward.
     */
    private static final class JettyLogWrapper extends AbstractLogger {
        private static final String BRACES = "{}";
        private final Logger logger;

        public JettyLogWrapper() {
            this.logger = DefaultJettyServer.log;
        }

        public JettyLogWrapper(final Logger innerLogger) {
            this.logger = innerLogger;
        }

        @Override
        public void warn(String msg, Throwable thrown) {
            // The endpoint Logger takes the throwable first and the message second.
            logger.warn(thrown, msg);
        }

        @Override
        public void warn(String msg, Object... args) {
            if (logger.isWarnEnabled()) {
                logger.warn(format(msg, args));
            }
        }

        @Override
        public void warn(Throwable thrown) {
            // Jetty gives only the throwable here, so the message is empty.
            logger.warn(thrown, "");
        }

        /**
         * No-op: the debug level comes from the wrapped Logger, which isDebugEnabled reads.
         */
        @Override
        public void setDebugEnabled(boolean enabled) {
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }

        @Override
        public void info(String msg, Throwable thrown) {
            logger.info(thrown, msg);
        }

        @Override
        public void info(String msg, Object... args) {
            if (logger.isInfoEnabled()) {
                logger.info(format(msg, args));
            }
        }

        @Override
        public void info(Throwable thrown) {
            logger.info(thrown, "");
        }

        /**
         * Exceptions that Jetty marks as ignored are dropped and not logged.
         */
        @Override
        public void ignore(Throwable ignored) {
        }

        @Override
        public String getName() {
            // Every wrapper reports this class's name, including those that newLogger creates for
            // other names.
            return DefaultJettyServer.class.getName();
        }

        @Override
        public void debug(String msg, Throwable thrown) {
            logger.debug(thrown, msg);
        }

        @Override
        public void debug(String msg, Object... args) {
            if (logger.isDebugEnabled()) {
                logger.debug(format(msg, args));
            }
        }

        @Override
        public void debug(Throwable thrown) {
            logger.debug(thrown, "");
        }

        @Override
        protected org.eclipse.jetty.util.log.Logger newLogger(final String fullname) {
            // Jetty calls this for each named logger, and the returned wrapper writes to an
            // endpoint Logger of that same name.
            return new JettyLogWrapper(Logger.get(fullname));
        }

        /**
         * Fills each "{}" with the next argument in turn. Arguments left over after the last
         * placeholder are appended, each after a space, and the whole result is wrapped in single
         * quotes. For example, "a {} b" with (1, 2) gives "'a 1 b 2'". Placeholders with no
         * argument stay literal, so "{} {}" with ("x") gives "'x {}'". A null msg gives "" and
         * ignores the arguments.
         */
        private String format(final String msg, final Object... args) {
            if (msg == null) {
                return "";
            } else {
                final StringBuilder builder = new StringBuilder("'");
                int start = 0;
                for (final Object arg : args) {
                    final int bracesIndex = msg.indexOf(BRACES, start);
                    if (bracesIndex < 0) {
                        builder.append(msg.substring(start));
                        builder.append(" ");
                        builder.append(arg);
                        // Moving start to the end makes every later argument take this branch, so
                        // the text is not appended again.
                        start = msg.length();
                    } else {
                        builder.append(msg.substring(start, bracesIndex));
                        builder.append(String.valueOf(arg));
                        start = bracesIndex + BRACES.length();
                    }
                }
                builder.append(msg.substring(start));
                builder.append("'");
                return builder.toString();
            }
        }
    }

    /**
     * Timeout in milliseconds for Jetty shutdown.
     */
    private static final long GRACEFUL_SHUTDOWN_TIMEOUT = 1000;

    /**
     * Created in the constructor, and its connectors and handlers are attached in init.
     */
    private final Server jettyServer;
    /**
     * A single unmodifiable collection that every connector from createHttpConnector shares.
     */
    private final Collection<ConnectionFactory> factories;
    private boolean initialized;


    /**
     * Create Jetty server
     *
     * @param name server name
     * @param epSettings endpoint settings
     */
    public DefaultJettyServer(String name, HttpEndpointSettings epSettings) {
        // Jetty's Server takes its thread pool only at construction, so the pool must be built
        // here rather than in init.
        this.jettyServer = new Server(createThreadPool(name, epSettings));

        // The limit is registered as a server bean only when maxConnections is positive; zero or
        // negative leaves connections unlimited.
        addConnectionLimit(jettyServer, epSettings.getMaxConnections());
        factories = createConnectionFactories(epSettings);
    }

    public void start() throws Exception {
        // Connectors and handlers must exist before Jetty starts, so init runs first.
        init();
        log.info("Starting jetty server.");
        jettyServer.start();
    }

    @Override
    public void stop() throws Exception {
        // init runs here too, so a server that was never started is still fully built before the
        // inherited shutdown and the Jetty stop.
        init();
        log.info("Stopping jetty server.");
        shutdown();
        jettyServer.stop();
    }

    public void join() throws Exception {
        init();
        // Blocks the caller until the Jetty server stops.
        jettyServer.join();
    }

    /**
     * Turns a static content service into an ordinary Service served by Jetty's DefaultServlet.
     * resourceBase, dirAllowed and gzip are DefaultServlet init parameters, and the path and
     * transport guarantee are copied so that addServices maps and constrains it like any other
     * service.
     */
    protected Service prepareDefaultServlet(StaticContentService staticSrv) {
        // Create init params
        Map<String, String> initParams = new HashMap<>();
        initParams.put("resourceBase", staticSrv.getContentBasePath());
        initParams.put("dirAllowed", String.valueOf(staticSrv.getDirListing()));
        // Gzip serving is always off, whatever the static content settings say.
        initParams.put("gzip", String.valueOf(false));
        Service converted = new ServiceImpl();
        converted.setServlet(new DefaultServlet());
        converted.setInitParameters(initParams);
        converted.setPath(staticSrv.getPath());
        converted.setTransportGuarantee(staticSrv.getTransportGuarantee());
        return converted;
    }

    /**
     * Get the underlying jetty server
     *
     * @return Jetty server
     */
    public Server getServer() {
        return this.jettyServer;
    }

    // Need to do late initialization of the handler as we need the service and filter configs
    void init() {
        if (initialized) {
            return;
        }
        // The flag is set before any building, so if a later step throws, such as for an
        // unsupported protocol, later calls return at once and do not build again.
        initialized = true;

        // Jetty waits up to 1000 ms for graceful shutdown when stopping.
        jettyServer.setStopTimeout(GRACEFUL_SHUTDOWN_TIMEOUT);
        // Stop server when JVM stops
        jettyServer.setStopAtShutdown(true);
        jettyServer.setConnectors(createConnectors());
        HandlerCollection handlers = new HandlerCollection();
        // A HandlerCollection passes every request to each handler in order, so the request log
        // handler sees requests after the context handlers have run.
        handlers.setHandlers(new Handler[]{createContextHandlers(), createRequestLogHandler()});
        jettyServer.setHandler(handlers);
    }

    private ContextHandlerCollection createContextHandlers() {
        final ContextHandlerCollection contextHandlers = new ContextHandlerCollection();
        // The fallback handler comes after the servlet context and writes a response only when the
        // request is still unhandled and uncommitted.
        final Handler[] handlers = new Handler[]{createContextHandler(jettyServer), new JettyNoContextHandler()};
        contextHandlers.setHandlers(handlers);
        return contextHandlers;
    }

    private RequestLogHandler createRequestLogHandler() {
        final RequestLogHandler logHandler = new RequestLogHandler();
        final VapiRequestLog requestLog = new VapiRequestLog();
        // Extended format with latency, and the client address is taken from the proxied-for
        // address when one is present.
        requestLog.setExtended(true);
        requestLog.setLogLatency(true);
        requestLog.setPreferProxiedForAddress(true);
        logHandler.setRequestLog(requestLog);
        return logHandler;
    }

    private Connector[] createConnectors() {
        //HTTP endpoint only
        AbstractConnector[] connectors = new AbstractConnector[_endpoints.length];
        for (int i = 0; i < _endpoints.length; ++i) {
            // Any endpoint that is not HTTP is logged and aborts init with
            // FatalConfigurationException, so no connectors are set.
            if (_endpoints[i].getProtocol() != Endpoint.Protocol.HTTP) {
                final String err = String.format("Unsupported protocol %s!", _endpoints[i].getProtocol());
                log.error(err);
                throw new FatalConfigurationException(err);
            }

            connectors[i] = createHttpConnector((HttpEndpoint) _endpoints[i]);
        }
        return connectors;
    }

    private AbstractConnector createHttpConnector(HttpEndpoint endpoint) {
        AbstractConnector result;
        switch (endpoint.getEndpointType()) {
            case NON_BLOCKING_NIO: {
                // Non-blocking connector: the acceptor count comes from the endpoint, and the
                // selector count is left to Jetty.
                ServerConnector tmp = new ServerConnector(
                        jettyServer,
                        endpoint.getNumAcceptors(),
                        -1// Let Jetty choose the number of selectors
                );
                // Every connector shares the same connection factories, and so the same HTTP
                // configuration.
                tmp.setConnectionFactories(factories);
                tmp.setHost(endpoint.getHost());
                tmp.setPort(endpoint.getPort());
                tmp.setAcceptQueueSize(endpoint.getAcceptQueueSize());
                // The endpoint's max idle time becomes Jetty's idle timeout, in milliseconds.
                tmp.setIdleTimeout(endpoint.getMaxIdleTime());
                result = tmp;
            }
            break;
            case BLOCKING:
                // NON_BLOCKING_NIO is the only endpoint type that builds a connector.
                throw new UnsupportedOperationException("Blocking endpoint type is not supported.");
            default:
                throw new IllegalArgumentException(
                        "Unknown Endpoint type: " + endpoint.getEndpointType());
        }
        return result;
    }

    private Handler createContextHandler(Server server) {
        // SESSIONS turns on session handling, and SECURITY creates the security handler that
        // addServices later fills with constraint mappings.
        final ServletContextHandler context =
                new ServletContextHandler(server, "/",
                        ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
        // Error pages are written by JettyErrorHandler, which never shows stack traces.
        context.setErrorHandler(new JettyErrorHandler());

        // Use this class's class loader for the context
        context.setClassLoader(this.getClass().getClassLoader());

        // A server with no services fails init with IllegalStateException instead of starting with
        // an empty context.
        if (_services.length == 0) {
            throw new IllegalStateException("There are no services configured");
        }

        addServices(context);
        // Filters are added after services, and each filter maps to its own path spec, separate
        // from the servlet paths.
        addFilters(context);
        return context;
    }

    /**
     * Adds configured services and their security constraints to the servlet
     * context.
     *
     * @param context servlet context handler
     */
    private void addServices(final ServletContextHandler context) {
        // Gives each holder a distinct name, "servlet 0", "servlet 1" and so on, in _services
        // order.
        int servletNo = 0;
        final List<ConstraintMapping> security = new ArrayList<>();
        for (final Service srv : _services) {
            final ServletHolder holder = new ServletHolder(srv.getServlet());
            final Map<String, String> initParams = srv.getInitParameters();
            if (initParams != null) {
                holder.setInitParameters(initParams);
            }
            holder.setName("servlet " + servletNo++);
            final String path = srv.getPath();
            context.addServlet(holder, path);
            // Each mapped path gets two constraints: one that refuses TRACE and one that applies
            // the service's transport guarantee.
            security.add(createDisableTraceConstraint(srv.getPath()));
            security.add(createDataConstraint(srv.getTransportGuarantee(), srv.getPath()));
            // Add path with the trailing slash if it has no wildcard and does not end with a slash
            if (srv.getPath().indexOf('*') < 0 && !srv.getPath().endsWith("/")) {
                final String oldPath = srv.getPath() + "/";
                context.addServlet(holder, oldPath);
                security.add(createDisableTraceConstraint(oldPath));
                security.add(createDataConstraint(srv.getTransportGuarantee(), oldPath));
            }
        }

        final ConstraintSecurityHandler constraintSecurityHandler;
        // Only a ConstraintSecurityHandler can take the mappings; with any other security handler,
        // the collected constraints are dropped.
        if (context.getSecurityHandler() instanceof ConstraintSecurityHandler) {
            constraintSecurityHandler = (ConstraintSecurityHandler) context.getSecurityHandler();
        } else {
            constraintSecurityHandler = null;
        }
        // Set constraints
        if (null != constraintSecurityHandler) {
            // Replaces any existing mappings with the full list for all services.
            constraintSecurityHandler.setConstraintMappings(security);
        }
    }

    private void addFilters(final ServletContextHandler context) {
        int filterNo = 0;
        // Filters are named "filter 0", "filter 1" and so on, in _filters order, and each is
        // registered with exactly the dispatcher types it lists.
        for (final Filter flt : _filters) {
            final FilterHolder holder = new FilterHolder(flt.getFilter());
            holder.setInitParameters(flt.getInitParameters());
            holder.setName("filter " + filterNo++);
            final EnumSet<DispatcherType> dispatchers =
                    EnumSet.noneOf(DispatcherType.class);
            for (final Filter.Dispatcher t : flt.getDispatchers()) {
                dispatchers.add(resolveFilterDispatcher(t));
            }
            context.addFilter(holder, flt.getPath(), dispatchers);
        }
    }

    private ConstraintMapping createDataConstraint(final Service.TransportGuarantee tg,
                                                   final String path) {
        // The constraint carries only a data constraint, with no roles or authentication, so it
        // affects only the required transport.
        final Constraint dc = new Constraint();
        dc.setDataConstraint(resolveDataConstraint(tg));
        final ConstraintMapping dcMapping = new ConstraintMapping();
        dcMapping.setConstraint(dc);
        dcMapping.setPathSpec(path);
        return dcMapping;
    }

    private ConstraintMapping createDisableTraceConstraint(final String path) {
        final Constraint disableTraceConstraint = new Constraint();
        disableTraceConstraint.setName("Disable TRACE");
        // Requiring authentication with an empty role list means no user is allowed, so a TRACE
        // request on the path is refused.
        disableTraceConstraint.setRoles(new String[0]);
        disableTraceConstraint.setAuthenticate(true);
        final ConstraintMapping disableTraceConstraintMapping = new ConstraintMapping();
        disableTraceConstraintMapping.setConstraint(disableTraceConstraint);
        disableTraceConstraintMapping.setPathSpec(path);
        // Restricts the mapping to the TRACE method, so other methods on the path are not
        // affected.
        disableTraceConstraintMapping.setMethod("TRACE");
        return disableTraceConstraintMapping;
    }

    private static int resolveDataConstraint(Service.TransportGuarantee tg) {
        // NONE, INTEGRAL and CONFIDENTIAL map one-to-one to Jetty's data constraints, and any
        // other value throws InternalException.
        switch (tg) {
            case NONE:
                return Constraint.DC_NONE;
            case INTEGRAL:
                return Constraint.DC_INTEGRAL;
            case CONFIDENTIAL:
                return Constraint.DC_CONFIDENTIAL;
            default:
                throw new InternalException("Unknown transport guarantee " + tg);
        }
    }

    private static DispatcherType resolveFilterDispatcher(Filter.Dispatcher disp) {
        // Only INCLUDE, FORWARD and REQUEST map to servlet dispatcher types, and any other value
        // throws InternalException.
        switch (disp) {
            case INCLUDE:
                return DispatcherType.INCLUDE;
            case FORWARD:
                return DispatcherType.FORWARD;
            case REQUEST:
                return DispatcherType.REQUEST;
            default:
                throw new InternalException("Unknown filter dispatcher " + disp);
        }
    }

    private class JettyErrorHandler extends ErrorHandler {

        public JettyErrorHandler() {
            // Stack traces are turned off for every error page this handler writes.
            setShowStacks(false);
        }

        @Override
        protected void writeErrorPageBody(HttpServletRequest request,
                                          Writer writer, int code, String message, boolean showStacks) throws IOException {
            final String uri = request.getRequestURI();
            // The body holds only Jetty's message block, built from the code, the message and the
            // request URI, and the showStacks argument is ignored.
            writeErrorPageMessage(request, writer, code, message, uri);
        }
    }

    private Collection<ConnectionFactory> createConnectionFactories(HttpEndpointSettings epSettings) {
        final Collection<ConnectionFactory> factoryCollection = new LinkedList<>();
        // One HTTP configuration that every connector shares through a single
        // HttpConnectionFactory.
        final HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.setSendDateHeader(true);
        // The Date header is sent, the Server version header is left out, and request headers are
        // limited to the configured size.
        httpConfig.setSendServerVersion(false);
        httpConfig.setRequestHeaderSize(epSettings.getRequestHeaderSize());
        final HttpConnectionFactory httpFactory = new HttpConnectionFactory(httpConfig);
        factoryCollection.add(httpFactory);

        return Collections.unmodifiableCollection(factoryCollection);
    }

    private QueuedThreadPool createThreadPool(String name, HttpEndpointSettings endpointSettings) {
        final int queueSize = endpointSettings.getMaxQueueSize();
        final int maxThreadCount = endpointSettings.getMaxThreads();
        final int minThreadCount = endpointSettings.getMinSpareThreads();
        // Work waiting for a thread sits in a queue bounded by maxQueueSize. Idle threads above
        // minSpareThreads end after 60 s, and the threads are not daemons, so they keep the JVM
        // alive until Jetty stops.
        final BlockingQueue<Runnable> queue = new BlockingArrayQueue<>(queueSize);
        final QueuedThreadPool threadPool = new QueuedThreadPool(maxThreadCount, minThreadCount,
                60 * 1000, queue);
        // Threads are named after the server, for example "jetty-" followed by the name passed to
        // the constructor.
        threadPool.setName("jetty-" + name);
        threadPool.setDaemon(false);
        return threadPool;
    }

    private void addConnectionLimit(Server server, int maxConns) {
        if (maxConns > 0) {
            final ConnectionLimit limit = new ConnectionLimit(maxConns, server);
            server.addBean(limit);
        }
    }

    /**
     * Handler invoked when there is no servlet context that matches request URI
     */
    public static class JettyNoContextHandler extends AbstractHandler {
        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request,
                           HttpServletResponse response) throws IOException, ServletException {

            // Does nothing if an earlier handler has already responded or marked the request
            // handled.
            if (response.isCommitted() || baseRequest.isHandled()) {
                return;
            }
            // Marking the request handled stops later handlers from writing to the response a
            // second time.
            baseRequest.setHandled(true);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setContentType(MimeTypes.Type.TEXT_HTML.toString());
            // The page is buffered first so that Content-Length is known before any bytes reach
            // the client; 1500 is only the buffer's starting size.
            final ByteArrayISO8859Writer writer = new ByteArrayISO8859Writer(1500);
            writer.write("<HTML><HEAD><TITLE>Error 400</TITLE></HEAD>\n");
            writer.write("<BODY><H3>Error 400</H3>\n");
            writer.write("</BODY></HTML>");
            writer.flush();
            response.setContentLength(writer.size());
            final OutputStream out = response.getOutputStream();
            writer.writeTo(out);
            out.close();
            writer.close();
        }
    }
}
