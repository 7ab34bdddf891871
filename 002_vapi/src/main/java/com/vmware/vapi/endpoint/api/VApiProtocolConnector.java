/*
 * Opens a protocol connection for a given API connection description.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.protocol.ProtocolConnection;

public interface VApiProtocolConnector {
    ProtocolConnection connect(ApiConnection apiConnection);
}
