/*
 * Opens an HTTP protocol connection to an ApiConnection's URL, building a fresh runtime HTTP
 * configuration from the injected client settings on each call. All three collaborators must be
 * injected, as afterPropertiesSet enforces.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.protocol.ProtocolConnectionFactory;

import java.lang.reflect.Field;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

public class BasicVApiConnector implements VApiProtocolConnector, InitializingBean {

      private final static Logger LOGGER = Logger.get(BasicVApiConnector.class);

      private HttpClientConfiguration httpConfig;
      private HttpClientFactory clientFactory;
      private ProtocolConnectionFactory protocolFactory;

      public BasicVApiConnector() {}

      @Override
      public ProtocolConnection connect(ApiConnection c) {
        LOGGER.trace("Connecting to {0}...", c);

        // Rebuilt on every connect; nothing is cached between calls.
        HttpConfiguration runtimeConfig = clientFactory
            .buildRuntimeConfiguration(httpConfig);
        // Only the connection's URL is used here; its protocol is not checked by this connector.
        ProtocolConnection result = protocolFactory.getHttpConnection(c.getUrl(), null,
            runtimeConfig);
        // A null connection is logged and returned as null, so callers must handle a missing
        // connection.
        if (result == null) {
           LOGGER.error("Result protocol connection is null [apiConnection={0}]. Check connection protocol.", c);
           return null;
        }
        return result;
      }

      public void setHttpConfig(HttpClientConfiguration httpConfig) {
            this.httpConfig = httpConfig;
      }

      public void setHttpClientFactory(HttpClientFactory httpClientFactory) {
            this.clientFactory = httpClientFactory;
      }

      public void setProtocolFactory(ProtocolConnectionFactory protocolConnFactory) {
            this.protocolFactory = protocolConnFactory;
      }

      @Override
      public void afterPropertiesSet() throws Exception {
         // Throws NullPointerException naming the first field declared in this class that is still
         // null.
         for (Field f : this.getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
         }
      }

}
