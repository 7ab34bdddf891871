/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.http;

import java.io.InputStream;

/** The parts of an HTTP request that a signature covers. */
public interface Request {
   String requestURI();

   int port();

   InputStream payload();

   Method method();

   String hostName();

   enum Method {
      GET, HEAD, POST, PUT, DELETE, PATCH, OPTIONS
   }
}
