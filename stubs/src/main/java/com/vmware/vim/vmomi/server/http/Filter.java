/* Stand-in for the maker's management-API server library: only what this project calls. */
package com.vmware.vim.vmomi.server.http;

import java.util.Map;

/**
 * A servlet filter applied to a path for the given dispatch types.
 */
public interface Filter {

   enum Dispatcher {
      REQUEST, FORWARD, INCLUDE
   }

   javax.servlet.Filter getFilter();

   void setFilter(javax.servlet.Filter filter);

   Map<String, String> getInitParameters();

   void setInitParameters(Map<String, String> initParameters);

   Dispatcher[] getDispatchers();

   void setDispatchers(Dispatcher[] dispatchers);

   String getPath();

   void setPath(String path);
}
