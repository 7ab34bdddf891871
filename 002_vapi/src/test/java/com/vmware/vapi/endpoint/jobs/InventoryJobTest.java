package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * S14, S16-S18 over REST through the started endpoint: the jobs that call the management API (the
 * list jobs, which call the data service, are InventoryJobsTest's in 007).
 */
class InventoryJobTest {

   private static StartedEndpoint endpoint;
   private static String[] session;

   @BeforeAll
   static void start() throws Exception {
      endpoint = StartedEndpoint.get();
      session = new String[] { StartedEndpoint.SESSION_HEADER, endpoint.login() };
   }

   private static String call(String method, String path, int status) throws Exception {
      HttpResponse<String> response = endpoint.send(method, path, null, session);
      assertEquals(status, response.statusCode(), response.body());
      return response.body();
   }

   @Test
   void nonEmptyDatacenterIsNotDeletedWithoutForce() throws Exception {
      assertEquals("com.vmware.vapi.std.errors.resource_in_use", StartedEndpoint.JSON.readTree(
            call("DELETE", "/rest/vcenter/datacenter/datacenter-2", 400)).get("type").asText());
   }

   @Test
   void hostDisconnectAndConnect() throws Exception {
      call("POST", "/rest/vcenter/host/host-10/disconnect", 200);
      call("POST", "/rest/vcenter/host/host-10/disconnect", 400);
      call("POST", "/rest/vcenter/host/host-10/connect", 200);
      call("POST", "/rest/vcenter/host/host-99/connect", 404);
   }

   @Test
   void customizationSpecsAndComputePolicy() throws Exception {
      assertEquals("windows-domain", StartedEndpoint.JSON.readTree(call("GET",
            "/rest/vcenter/guest/customization-specs?filter.os_type=WINDOWS", 200)).at("/value/0/name").asText());
      assertEquals("NOT_COMPLIANT", StartedEndpoint.JSON.readTree(call("GET",
            "/rest/vcenter/compute/vm/vm-21/policies/policy-2", 200)).at("/value/status").asText());
   }
}
