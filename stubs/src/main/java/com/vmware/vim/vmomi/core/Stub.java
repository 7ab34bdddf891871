/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core;

/** Implemented by every stub a client creates, next to its managed-object interface. */
public interface Stub {
   RequestContext _getRequestContext();

   void _setRequestContext(RequestContext requestContext);
}
