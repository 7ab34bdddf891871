/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.RequestContext;

import java.util.concurrent.Executor;

public class HttpClientConfigurationImpl implements HttpClientConfiguration {
   /**
    * The stub client never runs calls on this executor: its asynchronous calls go to a thread pool
    * of its own, while the vmomi library runs them on the executor set here.
    */
   private Executor executor;
   private HttpConfiguration httpConfiguration;
   private RequestContext requestContext;
   private RequestContextProvider requestContextProvider;
   private Object httpConfigurationCompiler;
   private Object invocationInterceptor;
   private Object managedObjectFactory;
   private Object requestRetryCallback;
   private Object resultInterceptor;
   private Object serverEndpointProvider;

   @Override
   public Executor getExecutor() {
      return executor;
   }

   @Override
   public void setExecutor(Executor executor) {
      this.executor = executor;
   }

   @Override
   public HttpConfiguration getHttpConfiguration() {
      return httpConfiguration;
   }

   @Override
   public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
      this.httpConfiguration = httpConfiguration;
   }

   @Override
   public RequestContext getRequestContext() {
      return requestContext;
   }

   @Override
   public void setRequestContext(RequestContext requestContext) {
      this.requestContext = requestContext;
   }

   @Override
   public RequestContextProvider getRequestContextProvider() {
      return requestContextProvider;
   }

   @Override
   public void setRequestContextProvider(RequestContextProvider requestContextProvider) {
      this.requestContextProvider = requestContextProvider;
   }

   @Override
   public Object getHttpConfigurationCompiler() {
      return httpConfigurationCompiler;
   }

   @Override
   public void setHttpConfigurationCompiler(Object httpConfigurationCompiler) {
      this.httpConfigurationCompiler = httpConfigurationCompiler;
   }

   @Override
   public Object getInvocationInterceptor() {
      return invocationInterceptor;
   }

   @Override
   public void setInvocationInterceptor(Object invocationInterceptor) {
      this.invocationInterceptor = invocationInterceptor;
   }

   @Override
   public Object getManagedObjectFactory() {
      return managedObjectFactory;
   }

   @Override
   public void setManagedObjectFactory(Object managedObjectFactory) {
      this.managedObjectFactory = managedObjectFactory;
   }

   @Override
   public Object getRequestRetryCallback() {
      return requestRetryCallback;
   }

   @Override
   public void setRequestRetryCallback(Object requestRetryCallback) {
      this.requestRetryCallback = requestRetryCallback;
   }

   @Override
   public Object getResulInterceptor() {
      return resultInterceptor;
   }

   @Override
   public void setResultInterceptor(Object resultInterceptor) {
      this.resultInterceptor = resultInterceptor;
   }

   @Override
   public Object getServerEndpointProvider() {
      return serverEndpointProvider;
   }

   @Override
   public void setServerEndpointProvider(Object serverEndpointProvider) {
      this.serverEndpointProvider = serverEndpointProvider;
   }
}
