/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.protocol;

/**
 * Opens connections to API providers.
 */
public interface ProtocolConnectionFactory {

   ProtocolConnection getHttpConnection(String uri, ClientConfiguration clientConfig,
                                        HttpConfiguration httpConfig);
}
