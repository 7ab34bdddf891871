/* Stand-in for the maker's management-API server library: only what this project calls. */
package com.vmware.vim.vmomi.server.http;

import java.util.Map;

import javax.servlet.Servlet;

/**
 * A servlet served under a path.
 */
public interface Service {

   enum TransportGuarantee {
      NONE, INTEGRAL, CONFIDENTIAL
   }

   Servlet getServlet();

   void setServlet(Servlet servlet);

   Map<String, String> getInitParameters();

   void setInitParameters(Map<String, String> initParameters);

   String getPath();

   void setPath(String path);

   TransportGuarantee getTransportGuarantee();

   void setTransportGuarantee(TransportGuarantee transportGuarantee);
}
