/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.common;

import java.net.URI;

/** The connection of a client to its server: the URI and the session its calls run in. */
public interface ProtocolBinding {
   URI getEndpointUri();

   Session getSession();

   void setSession(Session session);

   Session createSession(String id);
}
