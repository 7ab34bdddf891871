/*
 * Runs VM operations end to end through one VmJobsFixture on the shipped inventory, reading each
 * answer as JSON and each failure by its _error type. vm-21 serves the power tests and the cases
 * that need a VM that is not running; vm-22 serves guest power, guest data and console tickets,
 * which need running tools. All tests share the same server state, so each one returns the VM it
 * changed to the power state it found it in, otherwise later tests would see a different starting
 * state.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The VM jobs (get, power, guest power, guest data, console tickets) through the shim's
 * providers against the stand-in's shipped inventory (the list filters, create and delete are the
 * endpoint's VmJobTest's, over REST). Each test leaves the VMs
 * in the power state it found them in.
 */
public class VmJobsTest {
   /**
    * Started once for the class; every test shares it and its server's state.
    */
   private static VmJobsFixture shim;

   @BeforeAll
   public static void start() throws Exception {
      shim = new VmJobsFixture(null);
   }

   @AfterAll
   public static void stop() throws Exception {
      shim.close();
   }

   private static JsonNode call(String service, String operation, String input) throws Exception {
      return shim.call(service, operation, input);
   }

   private static String vm(String id) {
      // Builds the single-quoted {'vm': id} input that call expects.
      return "{'vm': '" + id + "'}";
   }

   private static String error(JsonNode result) {
      // Gives empty text when the result has no _error, so a successful result never equals an
      // error type.
      return result.path("_error").asText();
   }

   private static String powerState(String id) throws Exception {
      // Reads the state field of the power service's get, such as POWERED_ON.
      return call("vm.power", "get", vm(id)).get("state").asText();
   }

   @Test
   public void getGivesHardwareDevicesGuestOsAndBoot() throws Exception {
      JsonNode info = call("vm", "get", vm("vm-21"));
      // The JSON dump as failure message shows the whole info when the name does not match.
      assertEquals("web-01", info.path("name").asText(), info.toString());
      assertEquals("UBUNTU_64", info.path("guest_os").asText());
      assertEquals(2, info.path("cpu").get("count").asInt());
      assertEquals(4096, info.path("memory").get("size_mi_b").asInt());
      // Disks and nics are checked by the key of their first entry, read as text.
      assertEquals("2000", info.path("disks").get(0).get("key").asText());
      assertEquals("4000", info.path("nics").get(0).get("key").asText());
      assertEquals("BIOS", info.path("boot").get("type").asText());
   }

   @Test
   public void powerOperationsChangeTheState() throws Exception {
      // A start gives no output, which call returns as a JSON null.
      assertTrue(call("vm.power", "start", vm("vm-21")).isNull());
      assertEquals("POWERED_ON", powerState("vm-21"));
      // A second start fails with already_in_desired_state.
      JsonNode again = call("vm.power", "start", vm("vm-21"));
      assertEquals("com.vmware.vapi.std.errors.already_in_desired_state", error(again));
      // the server's fault message, not a default text
      assertEquals("Invalid power state (requestedState: poweredOn, existingState: poweredOn)",
            again.at("/messages/1/default_message").asText(), again.toString());
      assertTrue(call("vm.power", "reset", vm("vm-21")).isNull());
      assertTrue(call("vm.power", "suspend", vm("vm-21")).isNull());
      assertEquals("SUSPENDED", powerState("vm-21"));
      // Reset is refused with not_allowed_in_current_state while the VM is suspended.
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error(call("vm.power", "reset", vm("vm-21"))));
      // Stop from suspended leaves vm-21 powered off, as it was before the first start succeeded.
      assertTrue(call("vm.power", "stop", vm("vm-21")).isNull());
      assertEquals("POWERED_OFF", powerState("vm-21"));
   }

   @Test
   public void unknownVmIsNotFound() throws Exception {
      for (String service : Arrays.asList("vm", "vm.power", "vm.guest.power", "vm.guest.identity")) {
         // vm-99 is not in the inventory; each service's get must report not_found, and the
         // service name labels a failing case.
         assertEquals("com.vmware.vapi.std.errors.not_found", error(call(service, "get", vm("vm-99"))), service);
      }
   }

   @Test
   public void guestPowerNeedsRunningTools() throws Exception {
      // vm-22 begins running, with its tools reporting RUNNING.
      assertEquals("RUNNING", call("vm.guest.power", "get", vm("vm-22")).get("state").asText());
      assertTrue(call("vm.guest.power", "reboot", vm("vm-22")).isNull());
      // Guest standby suspends the VM, which the power service then reports.
      assertTrue(call("vm.guest.power", "standby", vm("vm-22")).isNull());
      assertEquals("SUSPENDED", powerState("vm-22"));
      // A power start resumes the VM so guest shutdown has a running guest.
      assertTrue(call("vm.power", "start", vm("vm-22")).isNull());
      assertTrue(call("vm.guest.power", "shutdown", vm("vm-22")).isNull());
      assertEquals("POWERED_OFF", powerState("vm-22"));
      // With the VM off, guest reboot is refused.
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error(call("vm.guest.power", "reboot", vm("vm-22"))));
      // The final start puts vm-22 back in its starting state, running.
      assertTrue(call("vm.power", "start", vm("vm-22")).isNull());
      assertEquals("RUNNING", call("vm.guest.power", "get", vm("vm-22")).get("state").asText());
   }

   @Test
   public void guestDataOfRunningVm() throws Exception {
      JsonNode identity = call("vm.guest.identity", "get", vm("vm-22"));
      assertEquals("db-01.localdomain", identity.get("host_name").asText(), identity.toString());
      assertEquals("LINUX", identity.get("family").asText());
      // The filesystem result is a list of key/value entries; filesystem picks the value for the
      // root path and its capacity is checked.
      assertEquals(30064771072L, filesystem(call("vm.guest.local_filesystem", "get", vm("vm-22")), "/")
            .get("capacity").asLong());
      assertEquals("localdomain", call("vm.guest.networking", "get", vm("vm-22")).get("dns").get("search_domains")
            .get(0).asText());
      JsonNode nics = call("vm.guest.networking.interfaces", "list", vm("vm-22"));
      assertEquals("00:50:56:81:2a:02", nics.get(0).get("mac_address").asText(), nics.toString());
      assertEquals("127.0.1.22", nics.get(0).get("ip").get("ip_addresses").get(0).get("ip_address").asText());
      JsonNode routes = call("vm.guest.networking.routes", "list", vm("vm-22"));
      assertEquals("127.0.1.1", routes.get(0).get("gateway_address").asText(), routes.toString());
      // vm-21 is not running, so its guest identity is service_unavailable.
      assertEquals("com.vmware.vapi.std.errors.service_unavailable",
            error(call("vm.guest.identity", "get", vm("vm-21"))));
   }

   /**
    * Linear search over key/value entries; returns null when no entry has the path, and the
    * caller's get on that null would then throw a NullPointerException.
    */
   private static JsonNode filesystem(JsonNode map, String path) {
      for (JsonNode entry : map) {
         if (entry.get("key").asText().equals(path)) {
            return entry.get("value");
         }
      }
      return null;
   }

   @Test
   public void consoleTicketsOfEachKind() throws Exception {
      String vmrc = call("vm.console.tickets", "create", "{'vm': 'vm-22', 'spec': {'type': 'VMRC'}}")
            .get("ticket").asText();
      assertTrue(vmrc.startsWith("vmrc://clone:") && vmrc.endsWith("?moid=vm-22"), vmrc);
      String webmks = call("vm.console.tickets", "create", "{'vm': 'vm-22', 'spec': {'type': 'WEBMKS'}}")
            .get("ticket").asText();
      assertTrue(webmks.startsWith("wss://"), webmks);
      // A WEBMKS ticket for vm-21, which is not running, is refused.
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            error(call("vm.console.tickets", "create", "{'vm': 'vm-21', 'spec': {'type': 'WEBMKS'}}")));
   }
}
