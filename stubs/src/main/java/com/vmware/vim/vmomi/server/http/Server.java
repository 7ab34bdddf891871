/* Stand-in for the maker's management-API server library: only what this project calls. */
package com.vmware.vim.vmomi.server.http;

/**
 * An HTTP server with its endpoints, services and filters.
 */
public interface Server {

   void setEndpoints(Endpoint[] endpoints);

   void setServices(Service[] services);

   void setFilters(Filter[] filters);

   void stop() throws Exception;
}
