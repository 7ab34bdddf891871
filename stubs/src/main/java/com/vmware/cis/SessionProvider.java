/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.cis;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface SessionProvider {
    void create(AsyncContext<char[]> asyncContext);

    void delete(AsyncContext<Void> asyncContext);

    void get(AsyncContext<SessionTypes.Info> asyncContext);
}
