package com.vmware.vapi.endpoint;

import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;

/**
 * Holds the stub factory and stub configuration for the local API provider. Instances come only
 * from getFactory, which stores both arguments as given, including nulls.
 */
public class EndpointFactory {

   /* Stub Configuration for endpoint's local API Provider */
   private StubFactory  stubFactory;
   private StubConfiguration  stubConfig;

   /**
    * Private constructor; instances are created through getFactory.
    */
   private EndpointFactory() {

   }

   /**
    * Constructs the EndpointFactory using the StubFactory and StubConfiguration.
    * StubFactory and StubConfiguration are used to access the API of the Endpoint's
    * Local API Provider.
    *
    * @param stubFactory
    *           stub factory
    * @param stubConfig
    *           stub config
    * @return endpoint factory
    */
   public static EndpointFactory getFactory(final StubFactory stubFactory,
         final StubConfiguration stubConfig) {
      final EndpointFactory instance = new EndpointFactory();
      instance.stubFactory = stubFactory;
      instance.stubConfig = stubConfig;
      return instance;
   }

   /**
    * Updates the StubFactory and StubConfiguration used to access the
    * API of the Endpoint's Local API Provider
    *
    * @param stubFactory
    *           updated stub factory
    * @param stubConfig
    *           updated stub config
    */
   public void updateStubConfiguration(final StubFactory stubFactory,
            final StubConfiguration stubConfig) {
      // Both references are replaced together when either one differs by identity. Passing the
      // same pair again leaves the fields untouched.
      if ((this.stubFactory != stubFactory) || (this.stubConfig != stubConfig)) {
         this.stubFactory = stubFactory;
         this.stubConfig = stubConfig;
      }
   }

}
