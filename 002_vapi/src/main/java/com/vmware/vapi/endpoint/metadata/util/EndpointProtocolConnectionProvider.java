/*
 * Opens a connection to a metadata source address through the endpoint's protocol connector,
 * always with the vapi.json.http protocol. It returns a wrapper that passes the stub and provider
 * getters through to the real connection. The connector must be injected through setConnector
 * before getConnection is called.
 */
package com.vmware.vapi.endpoint.metadata.util;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ApiProviderStub;
import com.vmware.vapi.endpoint.api.ApiConnection;
import com.vmware.vapi.endpoint.api.VApiProtocolConnector;
import com.vmware.vapi.metadata.service.ProtocolConnectionProvider;
import com.vmware.vapi.protocol.ProtocolConnection;

/**
 * Implementation of protocol connector provider that uses endpoint's
 * VApiProtocolConnector to provide a connection.
 *
 */
public class EndpointProtocolConnectionProvider implements ProtocolConnectionProvider {

    private VApiProtocolConnector connector;

    @Override
    public ProtocolConnection getConnection(String address) {
        ApiConnection c = new ApiConnection();
        c.setUrl(address);
        c.setProtocol("vapi.json.http");

        final ProtocolConnection protocolConnection = connector.connect(c);
        return new ProtocolConnection() {
            @Override
            public ApiProviderStub getApiProviderStub() {
                return protocolConnection.getApiProviderStub();
            }

            @Override
            public ApiProvider getApiProvider() {
                return protocolConnection.getApiProvider();
            }

            // The body is empty, so disconnecting the wrapper never reaches the connection
            // returned by the connector.
            public void disconnect() {
            }
        };
    }

    public void setConnector(VApiProtocolConnector connector) {
        this.connector = connector;
    }

}
