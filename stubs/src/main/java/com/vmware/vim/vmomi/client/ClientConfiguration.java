/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client;

import java.util.concurrent.Executor;

/** How a client runs its calls. */
public interface ClientConfiguration {
   Executor getExecutor();

   void setExecutor(Executor executor);
}
