package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.protocol.ProtocolConnection;

/**
 * A factory for creating {@link ApiProvider} instances from
 * {@link ApiConnection}.
 */
public class VApiProviderFactory {
    private final static Logger LOGGER = Logger.get(VApiProviderFactory.class);
    private final VApiProtocolConnector connector;

    public VApiProviderFactory(final VApiProtocolConnector connector) {
        this.connector = connector;
    }

    /**
     * Create an {@link ApiProvider} instance based on the information in
     * {@link ApiConnection}
     *
     * @param c connection description
     * @return an {@link ApiProvider} instance
     * @throws IllegalArgumentException if unable to open connection to remote
     * vapi provider.
     */
    public ApiProvider open(ApiConnection c) {
        // The connector may return null; that is treated as a failure below rather than passed on.
        ProtocolConnection connection = connector.connect(c);
        if (connection != null) {
            ApiProvider result = connection.getApiProvider();
            // A connection that has no provider is also rejected, but the exception carries no
            // message.
            if (result == null) {
                throw new IllegalArgumentException();
            }
            return result;
        } else {
            // The logger takes {0}-style placeholders, while the exception text uses String.format
            // with %s.
            LOGGER.warn("Unable open connection to ApiConnection {0}", c);
            throw new IllegalArgumentException(String.format(
                    "Unable to open connection to for connection type %s",
                    c.getName()));
        }
    }
}
