/* Stand-in for the maker's management-API server library: only what this project calls. */
package com.vmware.vim.vmomi.server.http;

/**
 * An address a server listens on.
 */
public interface Endpoint {

   enum Protocol {
      HTTP, HTTPS
   }

   enum EndpointType {
      NON_BLOCKING_NIO, BLOCKING
   }

   Protocol getProtocol();

   String getHost();

   int getPort();

   EndpointType getEndpointType();

   void setEndpointType(EndpointType endpointType);
}
