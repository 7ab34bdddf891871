/*
 * Builds the Apache asynchronous HTTP client used for outbound calls, and separately an
 * HttpConfiguration that carries the same settings. buildHttpAsyncClient works in a fixed order.
 * It first creates an I/O reactor. It then builds a pooled connection manager on that reactor,
 * taking its scheme registry from the overridable buildAsyncSchemeRegistry. Finally it creates an
 * inner client bound to that manager, wrapped in an anonymous client that forwards execute, start
 * and isRunning. The returned client is already started. buildRuntimeConfiguration only reads the
 * configuration object and opens no connections.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.internal.protocol.client.rpc.http.ApacheHttpUtil;
import com.vmware.vapi.internal.util.DefaultThreadFactory;
import com.vmware.vapi.protocol.HttpConfiguration;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.conn.NHttpClientConnectionManager;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.apache.http.nio.protocol.HttpAsyncResponseConsumer;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.protocol.HttpContext;

public class HttpClientFactory {
    public HttpConfiguration buildRuntimeConfiguration(
            HttpClientConfiguration config) {
        // SSL initialization is skipped, so the resulting configuration carries no key or trust
        // material; only timeouts, limits, thread count, keep-alive and the library type are
        // copied from config.
        HttpConfiguration.SslConfiguration sslConfig
                = HttpConfiguration.SslConfiguration.SKIP_SSL_INITIALIZATION;
        HttpConfiguration.Builder builder = new HttpConfiguration.Builder();
        builder
                .setSoTimeout(config.getSoTimeout())
                .setMaxConnections(config.getMaxTotalConnections())
                .setIoThreadCount(config.getIoThreadCount())
                .setKeepAlivePeriod(config.getKeepAliveDuration())
                .setSslConfiguration(sslConfig)
                .setLibraryType(HttpConfiguration.LibType.APACHE_HTTP_ASYNC_CLIENT);
        return builder.getConfig();
    }

    /**
     * The reactor must exist before the connection manager, because the manager is constructed on
     * it, and the client then takes every connection from that manager.
     */
    public CloseableHttpAsyncClient buildHttpAsyncClient(final HttpClientConfiguration config) throws IOReactorException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        ConnectingIOReactor ioreactor = buildIOReactor(config);
        final NHttpClientConnectionManager cm = buildConnectionManager(config, ioreactor);

        CloseableHttpAsyncClient httpClient = new CloseableHttpAsyncClient() {
            // Created while the wrapper is constructed, before httpClient.start() runs. Because a
            // connection manager is supplied, the builder does not create its own pool, so the
            // limits that actually cap connections are the ones set in buildConnectionManager.
            private final CloseableHttpAsyncClient client =
                    HttpAsyncClients.custom().
                            setConnectionManager(cm).
                            setUserAgent(ApacheHttpUtil.VAPI_USER_AGENT).
                            setThreadFactory(new DefaultThreadFactory("vAPI-I/O reactor-")).
                            setMaxConnPerRoute(config.getMaxConnectionsPerRoute()).
                            setMaxConnTotal(config.getMaxTotalConnections()).
                            setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
                                @Override
                                public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                                    // Every response keeps its connection alive for the same
                                    // configured period, in milliseconds as the strategy contract
                                    // requires, whatever Keep-Alive header the server sends.
                                    return config.getKeepAliveDuration();
                                }
                            }).build();

            @Override
            public void close()
                    throws IOException {
            }

            @Override
            public <T> Future<T> execute(HttpAsyncRequestProducer requestProducer, HttpAsyncResponseConsumer<T> responseConsumer, HttpContext context, FutureCallback<T> callback) {
                return this.client.execute(requestProducer, responseConsumer, context, callback);
            }

            @Override
            public void start() {
                this.client.start();
            }

            @Override
            public boolean isRunning() {
                return this.client.isRunning();
            }
        };
        // Started here so callers can execute requests at once; the Apache async client rejects
        // execute while its reactor is inactive.
        httpClient.start();
        return httpClient;
    }

    private ConnectingIOReactor buildIOReactor(HttpClientConfiguration config)
            throws IOReactorException {
        // TCP_NODELAY disables Nagle's algorithm so small request frames go out without delay;
        // socket timeout, connect timeout and thread count come straight from config.
        IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
                .setTcpNoDelay(true)
                .setSoTimeout(config.getSoTimeout())
                .setConnectTimeout(config.getConnectionTimeout())
                .setIoThreadCount(config.getIoThreadCount())
                .build();
        // Reactor worker threads get the dispatcher prefix, distinct from the reactor thread named
        // through the client builder, so the two kinds can be told apart in thread dumps.
        return new DefaultConnectingIOReactor(ioReactorConfig, new DefaultThreadFactory("vAPI-I/O dispatcher-"));
    }

    /**
     * Only plain http is registered, so an https route finds no session strategy in this registry;
     * subclasses can override this method to add schemes. The config argument is not read here.
     */
    protected Registry<SchemeIOSessionStrategy> buildAsyncSchemeRegistry(HttpClientConfiguration config)
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
            RegistryBuilder<SchemeIOSessionStrategy> builder = RegistryBuilder.<SchemeIOSessionStrategy>create()
                    .register("http", NoopIOSessionStrategy.INSTANCE);
            return builder.build();
    }

    private NHttpClientConnectionManager buildConnectionManager(HttpClientConfiguration config,
                                                                ConnectingIOReactor ioreactor)
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        Registry<SchemeIOSessionStrategy> schemeRegistry = buildAsyncSchemeRegistry(config);
        // The pool is tied to the reactor built earlier. The total and per-route defaults set
        // below cap the connections it opens; for example, a total of 100 with 20 per route lets
        // at most five routes use their full share at once.
        PoolingNHttpClientConnectionManager cm = new PoolingNHttpClientConnectionManager(ioreactor, schemeRegistry);
        cm.setMaxTotal(config.getMaxTotalConnections());
        cm.setDefaultMaxPerRoute(config.getMaxConnectionsPerRoute());
        return cm;
    }
}
