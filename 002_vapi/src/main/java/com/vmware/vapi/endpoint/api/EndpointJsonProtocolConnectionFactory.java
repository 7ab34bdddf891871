/*
 * Creates JSON protocol connections for the endpoint with streaming always disabled, and builds
 * their transports over one injected Apache async HTTP client. Each transport is wrapped so that
 * responses are limited to the maximum size read from the properties helper. Both fields must be
 * injected, as afterPropertiesSet enforces.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.internal.protocol.client.rpc.CorrelatingClient;
import com.vmware.vapi.internal.protocol.client.rpc.http.ApacheHttpAsyncClientTransport;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.JsonProtocolConnectionFactory;
import com.vmware.vapi.protocol.ProtocolConnection;

import java.lang.reflect.Field;
import java.util.Objects;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.springframework.beans.factory.InitializingBean;

public class EndpointJsonProtocolConnectionFactory extends JsonProtocolConnectionFactory implements InitializingBean {

   private CloseableHttpAsyncClient httpAsyncClient;
   private PropertiesConfigurationHelper propertiesConfigurationHelper;

   public EndpointJsonProtocolConnectionFactory() {
      super();
   }

   public void setHttpAsyncClient(CloseableHttpAsyncClient httpClient) {
      this.httpAsyncClient = httpClient;
   }

   public void setPropertiesConfigurationHelper(PropertiesConfigurationHelper propsConfiguration) {
      this.propertiesConfigurationHelper = propsConfiguration;
   }

   @Override
   public ProtocolConnection getHttpConnection(String uri,
                                               ClientConfiguration clientConfig,
                                               HttpConfiguration httpConfig) {

      // Whatever client configuration the caller passes, streaming is switched off before the call
      // is delegated to the parent factory.
      ClientConfiguration.Builder configBuilder = new ClientConfiguration.Builder(clientConfig).setStreamingEnabled(false);

      clientConfig = configBuilder.getConfig();

      return super.getHttpConnection(uri, clientConfig, httpConfig);
   }

   protected CorrelatingClient createHttpTransport(String uri, ClientConfiguration clientConfig,
                                                   HttpConfiguration httpConfig) {
      // Only the Apache async library type is handled; any other value ends in an
      // IllegalArgumentException that names it.
      switch (httpConfig.getLibraryType()) {
         case APACHE_HTTP_ASYNC_CLIENT:
            return buildAsyncClient(uri, httpConfig);
         default:
            throw new IllegalArgumentException("Unsupported library type " + httpConfig.getLibraryType());
      }
   }

   private CorrelatingClient buildAsyncClient(String uri, final HttpConfiguration httpConfig)
   {
      // Every transport shares the same injected async client and differs only in URI. The
      // protocol is fixed to vAPI JSON-RPC 1.0.
      ApacheHttpAsyncClientTransport transport = new ApacheHttpAsyncClientTransport(uri, httpAsyncClient, null,
              HttpConfiguration.Protocol.VAPI_JSON_RPC_1_0);

      // Read on each transport build, so the limit applied is the helper's value when the
      // connection is created.
      int maxResponseSize = propertiesConfigurationHelper.getResponseMaxSize();
      return new ResponseSizeLimitingClient(transport, maxResponseSize);
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // Throws NullPointerException naming any declared field that is still null.
      for (Field f : this.getClass().getDeclaredFields()) {
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }
}
