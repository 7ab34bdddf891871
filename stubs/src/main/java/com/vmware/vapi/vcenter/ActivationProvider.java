/* Stand-in for the maker's generated API bindings: only what this project calls. */
package com.vmware.vapi.vcenter;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider side of the activation service: cancels the management-server task started by an
 * operation, found by the operation's activation id.
 */
public interface ActivationProvider {

   void cancel(String activationId, AsyncContext<Void> asyncContext);
}
