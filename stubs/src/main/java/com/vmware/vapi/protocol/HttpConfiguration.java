/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.protocol;

/** HTTP settings of a protocol connection. */
public final class HttpConfiguration {
    private final int soTimeout;
    private final int maxConnections;
    private final int ioThreadCount;
    private final long keepAlivePeriod;
    private final SslConfiguration sslConfiguration;
    private final LibType libraryType;

    private HttpConfiguration(Builder builder) {
        this.soTimeout = builder.soTimeout;
        this.maxConnections = builder.maxConnections;
        this.ioThreadCount = builder.ioThreadCount;
        this.keepAlivePeriod = builder.keepAlivePeriod;
        this.sslConfiguration = builder.sslConfiguration;
        this.libraryType = builder.libraryType;
    }

    /** The HTTP client library a connection uses. */
    public enum LibType {
        APACHE_HTTP_ASYNC_CLIENT
    }

    /** The message protocol spoken over HTTP. */
    public enum Protocol {
        VAPI_JSON_RPC_1_0
    }

    /** How TLS is set up; this project only skips it (loopback HTTP). */
    public enum SslConfiguration {
        SKIP_SSL_INITIALIZATION
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public int getIoThreadCount() {
        return ioThreadCount;
    }

    public long getKeepAlivePeriod() {
        return keepAlivePeriod;
    }

    public SslConfiguration getSslConfiguration() {
        return sslConfiguration;
    }

    public LibType getLibraryType() {
        return libraryType;
    }

    public static final class Builder {
        private int soTimeout;
        private int maxConnections;
        private int ioThreadCount;
        private long keepAlivePeriod;
        private SslConfiguration sslConfiguration = SslConfiguration.SKIP_SSL_INITIALIZATION;
        private LibType libraryType = LibType.APACHE_HTTP_ASYNC_CLIENT;

        public Builder setSoTimeout(int soTimeout) {
            this.soTimeout = soTimeout;
            return this;
        }

        public Builder setMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
            return this;
        }

        public Builder setIoThreadCount(int ioThreadCount) {
            this.ioThreadCount = ioThreadCount;
            return this;
        }

        public Builder setKeepAlivePeriod(long keepAlivePeriod) {
            this.keepAlivePeriod = keepAlivePeriod;
            return this;
        }

        public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
            this.sslConfiguration = sslConfiguration;
            return this;
        }

        public Builder setLibraryType(LibType libraryType) {
            this.libraryType = libraryType;
            return this;
        }

        public HttpConfiguration getConfig() {
            return new HttpConfiguration(this);
        }
    }
}
