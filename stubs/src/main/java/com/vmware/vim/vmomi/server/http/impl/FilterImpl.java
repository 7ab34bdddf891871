/* Stand-in for the maker's management-API server library: only what this project calls. */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Filter;

import java.util.Map;

public class FilterImpl implements Filter {

   private javax.servlet.Filter filter;
   private Map<String, String> initParameters;
   private Dispatcher[] dispatchers = new Dispatcher[] { Dispatcher.REQUEST };
   private String path;

   @Override
   public javax.servlet.Filter getFilter() {
      return filter;
   }

   @Override
   public void setFilter(javax.servlet.Filter filter) {
      this.filter = filter;
   }

   @Override
   public Map<String, String> getInitParameters() {
      return initParameters;
   }

   @Override
   public void setInitParameters(Map<String, String> initParameters) {
      this.initParameters = initParameters;
   }

   @Override
   public Dispatcher[] getDispatchers() {
      return dispatchers;
   }

   @Override
   public void setDispatchers(Dispatcher[] dispatchers) {
      this.dispatchers = dispatchers;
   }

   @Override
   public String getPath() {
      return path;
   }

   @Override
   public void setPath(String path) {
      this.path = path;
   }
}
