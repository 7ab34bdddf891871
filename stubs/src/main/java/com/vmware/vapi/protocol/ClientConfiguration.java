/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.protocol;

import java.util.concurrent.ExecutorService;

/** Client side settings of a protocol connection. */
public final class ClientConfiguration {
    private final ExecutorService executor;
    private final boolean streamingEnabled;

    private ClientConfiguration(ExecutorService executor, boolean streamingEnabled) {
        this.executor = executor;
        this.streamingEnabled = streamingEnabled;
    }

    /** Where answers are handed to the caller's callbacks; null for the transport's threads. */
    public ExecutorService getExecutor() {
        return executor;
    }

    public boolean isStreamingEnabled() {
        return streamingEnabled;
    }

    public static final class Builder {
        private ExecutorService executor;
        private boolean streamingEnabled;

        public Builder() {
        }

        /** Starts from the settings of config, or from the defaults when it is null. */
        public Builder(ClientConfiguration config) {
            if (config != null) {
                this.executor = config.executor;
                this.streamingEnabled = config.streamingEnabled;
            }
        }

        public Builder setExecutor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        public Builder setStreamingEnabled(boolean streamingEnabled) {
            this.streamingEnabled = streamingEnabled;
            return this;
        }

        public ClientConfiguration getConfig() {
            return new ClientConfiguration(executor, streamingEnabled);
        }
    }
}
