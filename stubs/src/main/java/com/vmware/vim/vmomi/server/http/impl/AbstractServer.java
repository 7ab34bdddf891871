/* Stand-in for the maker's management-API server library: only what this project calls. */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.Filter;
import com.vmware.vim.vmomi.server.http.Server;
import com.vmware.vim.vmomi.server.http.Service;

/**
 * Holds the endpoints, services and filters a server is configured with.
 */
public abstract class AbstractServer implements Server {

   protected Endpoint[] _endpoints = new Endpoint[0];
   protected Service[] _services = new Service[0];
   protected Filter[] _filters = new Filter[0];

   @Override
   public void setEndpoints(Endpoint[] endpoints) {
      _endpoints = endpoints;
   }

   @Override
   public void setServices(Service[] services) {
      _services = services;
   }

   @Override
   public void setFilters(Filter[] filters) {
      _filters = filters;
   }

   /**
    * Called as the server stops, before its transport is closed.
    */
   protected void shutdown() {
   }
}
