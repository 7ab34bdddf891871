/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.common;

/** A server session, named by the id its cookie carries. */
public interface Session {
   String getId();
}
