/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.protocol;

import java.util.Map;

/**
 * Looks at a request before it is dispatched: it may add to the request's security context, or
 * refuse the request by throwing.
 */
public interface RequestProcessor {

   /**
    * @param request the request as received
    * @param securityContext the request's security context properties; never null
    */
   void process(byte[] request, Map<String, Object> securityContext);
}
