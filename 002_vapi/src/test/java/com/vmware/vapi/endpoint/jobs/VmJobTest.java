/*
 * Drives VM listing, the VM life cycle, guest calls and console calls under the /rest/vcenter/vm
 * prefix, using a session that logs in once. send passes the stored header-name and session-id
 * pair with each request, and value pulls out the reply's "value". The list test runs each filter
 * query and compares the VM ids it gets back, as a set, with the expected ones. The life-cycle
 * test has to stop rest-01 before it can delete it. The guest test shuts vm-22 down and starts it
 * again at the end.
 */
package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * S2, S3, S4, S5 and S13 over REST, and S10-S12 on a VM made here, as a user drives them after a
 * login. The VMs end in the state they started in.
 */
class VmJobTest {

   private static StartedEndpoint endpoint;
   /**
    * The header name and the session id together, passed whole to StartedEndpoint.send after the
    * body.
    */
   private static String[] session;

   @BeforeAll
   static void start() throws Exception {
      endpoint = StartedEndpoint.get();
      session = new String[] { StartedEndpoint.SESSION_HEADER, endpoint.login() };
   }

   private static HttpResponse<String> send(String method, String path, String body) throws Exception {
      // Unlike the /api calls in the hardware tests, this adds no Content-Type header.
      return endpoint.send(method, "/rest/vcenter/vm" + path, body, session);
   }

   private static JsonNode value(HttpResponse<String> response) throws Exception {
      return StartedEndpoint.JSON.readTree(response.body()).get("value");
   }

   @Test
   void listFiltersByEachCriterion() throws Exception {
      // A LinkedHashMap runs the cases in the order they are put in, so a failure always shows up
      // at the same point.
      Map<String, Set<String>> filters = new LinkedHashMap<>();
      // An empty query string lists all three shipped VMs.
      filters.put("", Set.of("vm-21", "vm-22", "vm-23"));
      filters.put("?filter.vms=vm-22&filter.vms=vm-23", Set.of("vm-22", "vm-23"));
      filters.put("?filter.names=web-01", Set.of("vm-21"));
      filters.put("?filter.folders=group-v3&filter.datacenters=datacenter-2&filter.clusters=domain-c7",
            Set.of("vm-21", "vm-22", "vm-23"));
      filters.put("?filter.hosts=host-9", Set.of("vm-21", "vm-23"));
      filters.put("?filter.resource_pools=resgroup-14", Set.of("vm-23"));
      filters.put("?filter.power_states=POWERED_ON", Set.of("vm-22"));
      // group-h4 matches no VM, so the reply must be an empty list that compares equal to an empty
      // set.
      filters.put("?filter.folders=group-h4", Set.of());
      for (Map.Entry<String, Set<String>> f : filters.entrySet()) {
         // The ids go into a set, so the order the server returns them in does not matter; a
         // duplicate would collapse and go unnoticed.
         Set<String> ids = new TreeSet<>();
         value(send("GET", f.getKey(), null)).forEach(vm -> ids.add(vm.get("vm").asText()));
         assertEquals(f.getValue(), ids, f.getKey());
      }
   }

   @Test
   void vmLifeOverRest() throws Exception {
      // create returns the new VM's id as the whole "value".
      String vm = value(send("POST", "", "{\"spec\":{\"guest_os\":\"UBUNTU_64\",\"name\":\"rest-01\",\"placement\":"
            + "{\"folder\":\"group-v3\",\"host\":\"host-10\",\"datastore\":\"datastore-11\"}}}")).asText();
      JsonNode info = value(send("GET", "/" + vm, null));
      assertEquals("rest-01", info.get("name").asText(), info.toString());
      assertEquals("POWERED_OFF", info.get("power_state").asText());
      // S10-S12 as on a shipped VM: a disk without a type, adapters without a bus, tools and installer
      assertEquals(200, send("POST", "/" + vm + "/hardware/disk", "{\"spec\":{\"new_vmdk\":{}}}").statusCode());
      for (String adapter : new String[] { "sata", "scsi", "nvme" }) {
         assertEquals(200, send("POST", "/" + vm + "/hardware/adapter/" + adapter, "{\"spec\":{}}").statusCode(), adapter);
      }
      assertEquals("MANUAL", value(send("GET", "/" + vm + "/tools", null)).get("upgrade_policy").asText());
      assertTrue(value(send("GET", "/" + vm + "/tools/installer", null)).get("is_connected").isBoolean());
      assertEquals(200, send("POST", "/" + vm + "/power/start", null).statusCode());
      assertEquals("POWERED_ON", value(send("GET", "/" + vm + "/power", null)).get("state").asText());
      // Deleting while the VM is on is a 400, so power/stop must come before the delete that
      // succeeds below.
      assertEquals(400, send("DELETE", "/" + vm, null).statusCode());
      // The new VM is running but has no guest identity, so this call answers 503.
      assertEquals(503, send("GET", "/" + vm + "/guest/identity", null).statusCode());
      assertEquals(200, send("POST", "/" + vm + "/power/stop", null).statusCode());
      assertEquals(200, send("DELETE", "/" + vm, null).statusCode());
      // A 404 after the delete shows rest-01 is gone, leaving the inventory as it was.
      assertEquals(404, send("GET", "/" + vm, null).statusCode());
   }

   @Test
   void guestAndConsoleOfRunningVm() throws Exception {
      assertEquals("db-01.localdomain", value(send("GET", "/vm-22/guest/identity", null)).get("host_name").asText());
      // Only the first route's gateway is checked.
      assertEquals("127.0.1.1", value(send("GET", "/vm-22/guest/networking/routes", null)).get(0)
            .get("gateway_address").asText());
      String ticket = value(send("POST", "/vm-22/console/tickets", "{\"spec\":{\"type\":\"WEBMKS\"}}"))
            .get("ticket").asText();
      // The ticket must be a secure WebSocket URL for the WEBMKS type.
      assertTrue(ticket.startsWith("wss://"), ticket);
      assertEquals(200, send("POST", "/vm-22/guest/power/reboot", null).statusCode());
      assertEquals(200, send("POST", "/vm-22/guest/power/shutdown", null).statusCode());
      // A guest shutdown powers vm-22 off, and a guest reboot after that is a 400.
      assertEquals("POWERED_OFF", value(send("GET", "/vm-22/power", null)).get("state").asText());
      assertEquals(400, send("POST", "/vm-22/guest/power/reboot", null).statusCode());
      // Starting vm-22 again puts back the running state that VmHardwareJobTest relies on.
      assertEquals(200, send("POST", "/vm-22/power/start", null).statusCode());
   }
}
