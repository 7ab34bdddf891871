/* Stand-in for the maker's management-API server library: only what this project calls. */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Endpoint;

/**
 * A host and port to listen on, with the listener's acceptor count, accept queue size and idle
 * timeout (milliseconds).
 */
public class HttpEndpoint implements Endpoint {

   private final String host;
   private final int port;
   private final Protocol protocol;
   private EndpointType endpointType = EndpointType.NON_BLOCKING_NIO;

   public HttpEndpoint(String host, int port, Protocol protocol) {
      this.host = host;
      this.port = port;
      this.protocol = protocol;
   }

   @Override
   public Protocol getProtocol() {
      return protocol;
   }

   @Override
   public String getHost() {
      return host;
   }

   @Override
   public int getPort() {
      return port;
   }

   @Override
   public EndpointType getEndpointType() {
      return endpointType;
   }

   @Override
   public void setEndpointType(EndpointType endpointType) {
      this.endpointType = endpointType;
   }

   public int getNumAcceptors() {
      return 1;
   }

   public int getAcceptQueueSize() {
      return 0;
   }

   public int getMaxIdleTime() {
      return 30000;
   }

   @Override
   public String toString() {
      return protocol + "://" + host + ":" + port;
   }
}
