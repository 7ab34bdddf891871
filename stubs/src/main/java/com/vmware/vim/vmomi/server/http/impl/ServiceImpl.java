/* Stand-in for the maker's management-API server library: only what this project calls. */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Service;

import java.util.Map;

import javax.servlet.Servlet;

public class ServiceImpl implements Service {

   private Servlet servlet;
   private Map<String, String> initParameters;
   private String path;
   private TransportGuarantee transportGuarantee = TransportGuarantee.NONE;

   @Override
   public Servlet getServlet() {
      return servlet;
   }

   @Override
   public void setServlet(Servlet servlet) {
      this.servlet = servlet;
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
   public String getPath() {
      return path;
   }

   @Override
   public void setPath(String path) {
      this.path = path;
   }

   @Override
   public TransportGuarantee getTransportGuarantee() {
      return transportGuarantee;
   }

   @Override
   public void setTransportGuarantee(TransportGuarantee transportGuarantee) {
      this.transportGuarantee = transportGuarantee;
   }
}
