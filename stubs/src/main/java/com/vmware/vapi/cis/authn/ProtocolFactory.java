/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.protocol.JsonProtocolConnectionFactory;

/** Opens connections to remote providers over the one JSON-RPC over HTTP format. */
public class ProtocolFactory extends JsonProtocolConnectionFactory {
}
