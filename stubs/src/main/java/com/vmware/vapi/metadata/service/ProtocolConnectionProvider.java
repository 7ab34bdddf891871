/* Stand-in for the maker's API runtime (metadata services): only what this project calls. */
package com.vmware.vapi.metadata.service;

import com.vmware.vapi.protocol.ProtocolConnection;

/**
 * Opens connections to remote metadata sources.
 */
public interface ProtocolConnectionProvider {

   ProtocolConnection getConnection(String address);
}
