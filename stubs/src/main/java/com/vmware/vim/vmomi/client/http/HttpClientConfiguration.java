/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.http.impl.HttpClientConfigurationImpl;
import com.vmware.vim.vmomi.core.RequestContext;

/**
 * The configuration of an HTTP client. The hooks typed Object are carried along for callers that
 * copy configurations; this client does not use them.
 */
public interface HttpClientConfiguration extends ClientConfiguration {
   HttpConfiguration getHttpConfiguration();

   void setHttpConfiguration(HttpConfiguration httpConfiguration);

   RequestContext getRequestContext();

   void setRequestContext(RequestContext requestContext);

   RequestContextProvider getRequestContextProvider();

   void setRequestContextProvider(RequestContextProvider provider);

   Object getHttpConfigurationCompiler();

   void setHttpConfigurationCompiler(Object compiler);

   Object getInvocationInterceptor();

   void setInvocationInterceptor(Object interceptor);

   Object getManagedObjectFactory();

   void setManagedObjectFactory(Object factory);

   Object getRequestRetryCallback();

   void setRequestRetryCallback(Object callback);

   Object getResulInterceptor();

   void setResultInterceptor(Object interceptor);

   Object getServerEndpointProvider();

   void setServerEndpointProvider(Object provider);

   public static class Factory {
      public static HttpClientConfiguration newInstance() {
         HttpClientConfiguration config = new HttpClientConfigurationImpl();
         config.setHttpConfiguration(HttpConfiguration.Factory.newInstance());
         return config;
      }
   }
}
