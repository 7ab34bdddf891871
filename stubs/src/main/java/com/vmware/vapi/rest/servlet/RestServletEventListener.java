/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.servlet;

import com.vmware.vapi.core.MethodIdentifier;

/**
 * Learns the stages of each REST call.
 */
public interface RestServletEventListener {

   void onRequestCame(MethodIdentifier methodIdentifier, int contentLength);

   void onDeserializationEnded(MethodIdentifier methodIdentifier, long duration);

   void onSerializationEnded(MethodIdentifier methodIdentifier, long duration);
}
