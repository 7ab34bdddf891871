/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.protocol.server.rpc.http;

import com.vmware.vapi.protocol.server.msg.json.JsonServerConnection;

/**
 * Picks the connection that serves requests of a media type.
 */
public interface MediaTypeResolver {

   /**
    * The connection for the request's content type, or null when none serves it.
    */
   JsonServerConnection resolve(String contentType);
}
