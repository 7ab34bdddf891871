/*
 * Routes each connect call to the connector registered for the ApiConnection's protocol, and fails
 * at once when none matches.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.protocol.ProtocolConnection;

import java.text.MessageFormat;
import java.util.Map;

public class DispatchingVapiConnector implements VApiProtocolConnector {

   private final static Logger LOGGER = Logger.get(DispatchingVapiConnector.class);
   /**
    * Held as given and keyed by the value ApiConnection.getProtocol returns; lookup is an exact
    * map get.
    */
   private final Map<String, VApiProtocolConnector> connectors;

   public DispatchingVapiConnector(Map<String, VApiProtocolConnector> connectors) {
      // An empty map could never dispatch, so it is rejected at construction along with null.
      if(null == connectors || connectors.isEmpty()) {
         throw new IllegalArgumentException("Cannot accept null or empty connectors");
      }

      this.connectors = connectors;
   }

   @Override
   public ProtocolConnection connect(ApiConnection c) {
      VApiProtocolConnector vApiProtocolConnector = connectors.get(c.getProtocol());

      if(null == vApiProtocolConnector) {
         String msg = MessageFormat.format(
               "Unable to find connector for protocol {0} used by ApiConnection {1}",
               c.getProtocol(), c);
         LOGGER.warn(msg);
         // Logged and then thrown, so an unknown protocol never yields a null connection.
         throw new IllegalArgumentException(msg);
      }

      LOGGER.trace("Using {0} to connect to {1}", vApiProtocolConnector, c.getUrl());
      return vApiProtocolConnector.connect(c);
   }
}
