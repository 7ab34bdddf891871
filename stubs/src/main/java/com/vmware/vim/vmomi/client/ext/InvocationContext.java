/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.ext;

/** The call a request context is asked for. */
public interface InvocationContext {
}
