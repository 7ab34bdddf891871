/*
 * Holds mutable HTTP client settings with defaults of a 60 second socket timeout, a 30 second
 * connect timeout, 100 connections in all, 20 per route and a 60 second keep-alive.
 */
package com.vmware.vapi.endpoint.api;

/**
 * Settings of the HTTP client the endpoint uses to reach API providers. Times are in
 * milliseconds.
 */
public class HttpClientConfiguration {

   private int soTimeout = 60000;
   private int connectionTimeout = 30000;
   private int maxTotalConnections = 100;
   private int maxConnectionsPerRoute = 20;
   /**
    * Read once when the object is built, so it holds the processor count the JVM reported then,
    * for example 8 on an eight-core host, until it is set.
    */
   private int ioThreadCount = Runtime.getRuntime().availableProcessors();
   private int keepAliveDuration = 60000;

   public int getSoTimeout() {
      return soTimeout;
   }

   public void setSoTimeout(int soTimeout) {
      this.soTimeout = soTimeout;
   }

   public int getConnectionTimeout() {
      return connectionTimeout;
   }

   public void setConnectionTimeout(int connectionTimeout) {
      this.connectionTimeout = connectionTimeout;
   }

   public int getMaxTotalConnections() {
      return maxTotalConnections;
   }

   public void setMaxTotalConnections(int maxTotalConnections) {
      this.maxTotalConnections = maxTotalConnections;
   }

   public int getMaxConnectionsPerRoute() {
      return maxConnectionsPerRoute;
   }

   public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
      this.maxConnectionsPerRoute = maxConnectionsPerRoute;
   }

   public int getIoThreadCount() {
      return ioThreadCount;
   }

   public void setIoThreadCount(int ioThreadCount) {
      this.ioThreadCount = ioThreadCount;
   }

   public int getKeepAliveDuration() {
      return keepAliveDuration;
   }

   public void setKeepAliveDuration(int keepAliveDuration) {
      this.keepAliveDuration = keepAliveDuration;
   }
}
