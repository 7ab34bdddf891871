package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** E18: at its start the endpoint registers its configuration definitions with the stand-in's service configuration. */
class ScaRegistrationJobTest {

   @Test
   void theEndpointsPropertiesAreRegistered() throws Exception {
      StartedEndpoint endpoint = StartedEndpoint.get();
      assertEquals(Collections.singletonList("endpoint.properties.py"),
            endpoint.standIn.configurationResources("vapi-endpoint"));
      assertFalse(endpoint.send("GET", "/health", null).body().contains("failedToRegisterWithSca"));
   }
}
