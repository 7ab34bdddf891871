package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * S2 (create, get, delete), S3, S4, S5 and S13 over REST, as a user drives them after a login.
 * (VM list asks the data service at the management host's port 80, which the stand-in of these
 * tests does not take: the shim's VmJobsTest covers it.) The VMs end in the state they started in.
 */
class VmJobTest {

   private static StartedEndpoint endpoint;
   private static String[] session;

   @BeforeAll
   static void start() throws Exception {
      endpoint = StartedEndpoint.get();
      session = new String[] { StartedEndpoint.SESSION_HEADER, endpoint.login() };
   }

   private static HttpResponse<String> send(String method, String path, String body) throws Exception {
      return endpoint.send(method, "/rest/vcenter/vm" + path, body, session);
   }

   private static JsonNode value(HttpResponse<String> response) throws Exception {
      return StartedEndpoint.JSON.readTree(response.body()).get("value");
   }

   @Test
   void vmLifeOverRest() throws Exception {
      String vm = value(send("POST", "", "{\"spec\":{\"guest_os\":\"UBUNTU_64\",\"name\":\"rest-01\",\"placement\":"
            + "{\"folder\":\"group-v3\",\"host\":\"host-10\",\"datastore\":\"datastore-11\"}}}")).asText();
      JsonNode info = value(send("GET", "/" + vm, null));
      assertEquals("rest-01", info.get("name").asText(), info.toString());
      assertEquals("POWERED_OFF", info.get("power_state").asText());
      assertEquals(200, send("POST", "/" + vm + "/power/start", null).statusCode());
      assertEquals("POWERED_ON", value(send("GET", "/" + vm + "/power", null)).get("state").asText());
      assertEquals(400, send("DELETE", "/" + vm, null).statusCode());
      assertEquals(503, send("GET", "/" + vm + "/guest/identity", null).statusCode());
      assertEquals(200, send("POST", "/" + vm + "/power/stop", null).statusCode());
      assertEquals(200, send("DELETE", "/" + vm, null).statusCode());
      assertEquals(404, send("GET", "/" + vm, null).statusCode());
   }

   @Test
   void guestAndConsoleOfRunningVm() throws Exception {
      assertEquals("db-01.localdomain", value(send("GET", "/vm-22/guest/identity", null)).get("host_name").asText());
      assertEquals("127.0.1.1", value(send("GET", "/vm-22/guest/networking/routes", null)).get(0)
            .get("gateway_address").asText());
      String ticket = value(send("POST", "/vm-22/console/tickets", "{\"spec\":{\"type\":\"WEBMKS\"}}"))
            .get("ticket").asText();
      assertTrue(ticket.startsWith("wss://"), ticket);
      assertEquals(200, send("POST", "/vm-22/guest/power/reboot", null).statusCode());
      assertEquals(200, send("POST", "/vm-22/guest/power/shutdown", null).statusCode());
      assertEquals("POWERED_OFF", value(send("GET", "/vm-22/power", null)).get("state").asText());
      assertEquals(400, send("POST", "/vm-22/guest/power/reboot", null).statusCode());
      assertEquals(200, send("POST", "/vm-22/power/start", null).statusCode());
   }
}
