package com.vmware.vapi.endpoint.http;

import com.vmware.vapi.endpoint.common.KeystoreSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * HTTP(s) server network address and endpoints configuration.
 */
public class HttpEndpointSettings {
    private int port;
    private String host;
    private boolean isSecure;
    private KeystoreSettings keystore;
    private String keyPassword; //may be null
    private KeystoreSettings truststore; //may be null
    private List<HttpService> services; //may be empty
    private int minSpareThreads;
    private int maxThreads;
    private int maxQueueSize;
    /**
     * Only this limit has a built-in default; thread, queue and header limits stay 0 unless set.
     */
    private int maxConnections = 550;
    private int requestHeaderSize;

    /**
     * Default constructor.
     */
    public HttpEndpointSettings() {}

    /**
     * Initialize HTTPS service settings for given interface
     * @param host Host name or IP address.
     * @param port Host port.
     */
    public HttpEndpointSettings(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Get port number
     * @return port number
     */
    public int getPort() {
        return port;
    }

    /**
     * Set port number
     * @param portNumber
     *      port number
     */
    public void setPort(int portNumber) {
        this.port = portNumber;
    }

    /**
     * Get Host name or IP address.
     * @return Host
     */
    public String getHost() {
        return host;
    }

    /**
     * Set Host name or IP address
     * @param hostNameOrAddress
     *      Host name or IP address
     */
    public void setHost(final String hostNameOrAddress) {
        this.host = hostNameOrAddress;
    }

    /**
     * Flag that identifies HTTPS service endpoint
     * @return True for HTTPS
     */
    public boolean isSecure() {
        return isSecure;
    }

    /**
     * Set flag that identifies HTTPS service endpoint
     * @param secure True for HTTPS
     */
    public void setSecure(boolean secure) {
        this.isSecure = secure;
    }

    /**
     * Server private key and certificate.
     * @return KeyStore settings
     */
    public KeystoreSettings getKeystore() {
        return keystore;
    }

    /**
     * Set server private key and certificate
     * @param keystore Keystore settings
     */
    public void setKeystore(KeystoreSettings keystore) {
        this.keystore = keystore;
    }

    /**
     * Password to unlock the private key for {@code keystore}.
     * @return
     *      Private key password. May be {@code null}.
     */
    public String getKeyPassword() {
        return keyPassword;
    }

    /**
     * Set key password. May be {@code null}.
     * @param keyPassword
     *      Key password.
     */
    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    /**
     * Server truststore for SSL client certificates verification.
     * @return
     *      Trust store settings. May be {@code null}.
     */
    public KeystoreSettings getTruststore() {
        return truststore;
    }

    /**
     * Set trust store.
     * @param truststore
     *      Trust store.
     */
    public void setTruststore(KeystoreSettings truststore) {
        this.truststore = truststore;
    }

    /**
     * Get service endpoints.
     * @return Services
     */
    public List<HttpService> getServices() {
        return services;
    }

    /**
     * Set server endpoints
     * @param services vAPI endpoint servlets and URLs
     */
    public void setServices(List<HttpService> services) {
        this.services = services;
    }

    /**
     * @return
     *      The minimum number of threads always kept alive
     */
    public int getMinSpareThreads() {
        return minSpareThreads;
    }

    /**
     * Sets the minimum number of threads always kept alive
     * @param minSpareThreads Minimum Spare threads
     */
    public void setMinSpareThreads(final int minSpareThreads) {
        this.minSpareThreads = minSpareThreads;
    }

    /**
     * @return the maxThreads attribute defined in the jetty config.
     */
    public int getMaxThreads() {
        return maxThreads;
    }

    /**
     * Sets the maxThreads attibute defined in the jetty config.
     * @param maxThreads Max threads
     */
    public void setMaxThreads(final int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /**
     * @return the maxQueueSize attribute defined in the jetty config.
     */
    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    /**
     * Sets the maxQueueSize attribute defined in the jetty config.
     * @param maxQueueSize Max Queue Size
     */
    public void setMaxQueueSize(final int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    /**
     * @return the maxConnections attribute defined in the jetty config.
     */
    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * Sets the maxConnections attribute defined in the jetty config. Default is 550.
     * @param maxConnections Max connections number
     */
    public void setMaxConnections(final int maxConnections) {
        this.maxConnections = maxConnections;
    }

    /**
     * Sets the requestHeaderSize attribute defined in the jetty config.
     * @param size The maximum size of a request header.
     */
    public void setRequestHeaderSize(int size) {
        this.requestHeaderSize = size;
    }

    /**
     * @return the maximum size of a request header.
     */
    public int getRequestHeaderSize() {
        return requestHeaderSize;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Uses only host and port, matching equals. The host must be set first: the default
        // constructor leaves it null, and a null host throws NullPointerException here.
        return port + 29 * host.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        return other instanceof HttpEndpointSettings
               && ((HttpEndpointSettings) other).host.equals(this.host)
               && ((HttpEndpointSettings) other).port == this.port;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prints the raw host, which may be a comma-separated list.
        return (this.isSecure ? "https://" : "http://") + host + ":" + port;
    }

    /**
     * Create a URL for given service that can be used to access it from
     * same host where vAPI is running.
     *
     * @param service HTTP service
     * @return Complete URL to access {@code service} from localhost.
     */
    public String determineLocalUrl(HttpService service) {
        final String protocol = isSecure ? "https" : "http";
        // A loopback or wildcard host becomes "localhost". Any other host is used verbatim,
        // including a comma-separated list.
        final String hostname = isOnTheLoopbackIface() ? "localhost" : host;
        final String path = service.determineUrlPath();

        return protocol + "://" + hostname + ":" + port + path;
    }

    /**
     * Check if the HTTP server is configured to provide its services on the
     * loopback interface.
     *
     * @return {@code true} if this endpoint is accessible at localhost,
     *         {@code false} otherwise.
     */
    boolean isOnTheLoopbackIface() {
        for (final String address : host.split("\\s*,\\s*")) {
            final InetAddress ia;
            try {
                // Literal IP addresses are parsed directly. Names may trigger a DNS lookup, which
                // can block.
                ia = InetAddress.getByName(address);
            } catch (UnknownHostException ex) {
                // An entry that cannot be resolved is skipped rather than failing the whole check.
                continue;
            }

            if (ia.isAnyLocalAddress() || ia.isLoopbackAddress()) {
                return true;
            }
        }

        // Reached when no entry resolves to a loopback or wildcard address.
        return false;
    }

}
