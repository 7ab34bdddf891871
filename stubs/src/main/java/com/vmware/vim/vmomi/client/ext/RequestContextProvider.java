/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.ext;

import com.vmware.vim.vmomi.core.RequestContext;

/** Gives the request context of each call made on stubs that have none of their own. */
public interface RequestContextProvider {
   RequestContext getRequestContext(InvocationContext invocationContext);
}
