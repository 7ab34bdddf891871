/*
 * Exercises the shim's vCenter inventory services through one VmJobsFixture that all tests share
 * and that closes after the last one. Each call passes a service name, an operation and JSON input
 * written with single quotes, and gets back a JsonNode. A failure comes back as an object whose
 * _error field names a vAPI standard error. Tests read known inventory objects by id and create
 * and delete datacenters and hosts. They also check connection state and removals through host
 * list filters.
 */
package com.vmware.vsphereshim.impl.vcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vsphereshim.impl.vcenter.vm.VmJobsFixture;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The inventory jobs (datacenters, datastores, clusters, resource pools, hosts, compute policies)
 * through the shim against the management-server stand-in; the list jobs' filters are the
 * endpoint's InventoryJobTest's.
 */
public class InventoryJobsTest {
   /**
    * The vAPI error name expected in _error when an object does not exist.
    */
   private static final String NOT_FOUND = "com.vmware.vapi.std.errors.not_found";

   /**
    * Shared by every test, so objects created in one test stay for the tests after it; each test
    * that creates objects uses names no other test uses.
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

   /**
    * Passes the input unchanged to the fixture, and error results come back as ordinary nodes
    * rather than exceptions.
    */
   private static JsonNode call(String service, String operation, String input) throws Exception {
      return shim.call(service, operation, input);
   }

   /**
    * Collects one field from each summary into a set, so comparisons ignore the order the list
    * returns.
    */
   private static Set<String> ids(JsonNode summaries, String field) {
      Set<String> ids = new HashSet<>();
      summaries.forEach(s -> ids.add(s.get(field).asText()));
      return ids;
   }

   private static Set<String> set(String... ids) {
      return new HashSet<>(Arrays.asList(ids));
   }

   /**
    * path yields a missing node instead of null when the field is absent, so this never throws a
    * NullPointerException.
    */
   private static String error(JsonNode result) {
      return result.path("_error").asText();
   }

   @Test
   public void datacenterGet() throws Exception {
      // group-h4 is the same host folder that hostCreateChecksThumbprintAndDeleteRemovesIt creates
      // its host in.
      assertEquals("group-h4", call("datacenter", "get", "{'datacenter': 'datacenter-2'}").get("host_folder").asText());
      assertEquals(NOT_FOUND, error(call("datacenter", "get", "{'datacenter': 'datacenter-99'}")));
   }

   @Test
   public void datacenterCreateRefusesDuplicateOrEmptyNameAndDeleteRemovesIt() throws Exception {
      // create returns the new datacenter's id as a plain text node.
      String dc = call("datacenter", "create", "{'spec': {'name': 'Lab', 'folder': 'group-d1'}}").asText();
      // The same name in the same folder is refused, and so is an empty name.
      assertEquals("com.vmware.vapi.std.errors.already_exists",
            error(call("datacenter", "create", "{'spec': {'name': 'Lab', 'folder': 'group-d1'}}")));
      assertEquals("com.vmware.vapi.std.errors.invalid_argument",
            error(call("datacenter", "create", "{'spec': {'name': '', 'folder': 'group-d1'}}")));
      // A successful delete returns a JSON null. force is null because the new datacenter holds
      // nothing.
      assertTrue(call("datacenter", "delete", "{'datacenter': '" + dc + "', 'force': null}").isNull());
      assertEquals(NOT_FOUND, error(call("datacenter", "get", "{'datacenter': '" + dc + "'}")));
   }

   @Test
   public void nonEmptyDatacenterIsDeletedOnlyWithForce() throws Exception {
      String dc = call("datacenter", "create", "{'spec': {'name': 'Branch', 'folder': 'group-d1'}}").asText();
      // The new datacenter's own host folder, so the host created next makes this datacenter
      // non-empty.
      String hostFolder = call("datacenter", "get", "{'datacenter': '" + dc + "'}").get("host_folder").asText();
      String host = call("host", "create", "{'spec': {'hostname': 'branch-01.localdomain', 'user_name': 'root', "
            + "'password': 'secret', 'folder': '" + hostFolder + "', 'thumbprint_verification': 'NONE'}}").asText();
      // Without force, a datacenter that holds a host is refused as in use.
      assertEquals("com.vmware.vapi.std.errors.resource_in_use",
            error(call("datacenter", "delete", "{'datacenter': '" + dc + "', 'force': false}")));
      assertTrue(call("datacenter", "delete", "{'datacenter': '" + dc + "', 'force': true}").isNull());
      // Deleting with force also removed the host: a list filtered by the host's id comes back
      // empty.
      assertEquals(set(), ids(call("host", "list", "{'filter': {'hosts': ['" + host + "']}}"), "host"));
   }

   @Test
   public void datastoreGet() throws Exception {
      // datastore-11 of the known inventory reports VMFS and supports thin provisioning, while an
      // unknown id gives not_found.
      JsonNode info = call("datastore", "get", "{'datastore': 'datastore-11'}");
      assertEquals("VMFS", info.get("type").asText());
      assertTrue(info.get("thin_provisioning_supported").asBoolean());
      assertEquals(NOT_FOUND, error(call("datastore", "get", "{'datastore': 'datastore-99'}")));
   }

   @Test
   public void clusterGet() throws Exception {
      // domain-c7's root resource pool is resgroup-8, which the next test walks down from.
      assertEquals("resgroup-8", call("cluster", "get", "{'cluster': 'domain-c7'}").get("resource_pool").asText());
   }

   @Test
   public void resourcePoolGet() throws Exception {
      // resgroup-8 has resgroup-14 as its first child, and resgroup-14 has no children.
      assertEquals("resgroup-14", call("resource_pool", "get", "{'resource_pool': 'resgroup-8'}")
            .get("resource_pools").get(0).asText());
      assertEquals(0, call("resource_pool", "get", "{'resource_pool': 'resgroup-14'}").get("resource_pools").size());
   }

   @Test
   public void hostConnectAndDisconnect() throws Exception {
      // A successful connect returns null, and a second connect of the same host reports it is
      // already in the desired state.
      assertTrue(call("host", "connect", "{'host': 'host-19'}").isNull());
      assertEquals("com.vmware.vapi.std.errors.already_in_desired_state", error(call("host", "connect", "{'host': 'host-19'}")));
      assertTrue(call("host", "disconnect", "{'host': 'host-19'}").isNull());
      // After the disconnect, a list filtered by id and DISCONNECTED state finds host-19.
      assertEquals(set("host-19"), ids(call("host", "list",
            "{'filter': {'hosts': ['host-19'], 'connection_states': ['DISCONNECTED']}}"), "host"));
   }

   @Test
   public void hostCreateChecksThumbprintAndDeleteRemovesIt() throws Exception {
      String spec = "{'spec': {'hostname': 'host-05.localdomain', 'user_name': 'root', 'password': 'secret', "
            + "'folder': 'group-h4', 'thumbprint_verification': ";
      // THUMBPRINT verification with the given thumbprint is refused as an invalid argument, and
      // NONE below skips the check and succeeds.
      assertEquals("com.vmware.vapi.std.errors.invalid_argument",
            error(call("host", "create", spec + "'THUMBPRINT', 'thumbprint': '00:11:22'}}")));
      String host = call("host", "create", spec + "'NONE'}}").asText();
      // A second create with the same host name is refused.
      assertEquals("com.vmware.vapi.std.errors.already_exists", error(call("host", "create", spec + "'NONE'}}")));
      // Listing by host name finds exactly the new host's id.
      assertEquals(set(host), ids(call("host", "list", "{'filter': {'names': ['host-05.localdomain']}}"), "host"));
      assertTrue(call("host", "delete", "{'host': '" + host + "'}").isNull());
      // After the delete, a second delete of the same id gives not_found.
      assertEquals(NOT_FOUND, error(call("host", "delete", "{'host': '" + host + "'}")));
      // host-9 of the known inventory is refused as in use and stays in place.
      assertEquals("com.vmware.vapi.std.errors.resource_in_use", error(call("host", "delete", "{'host': 'host-9'}")));
   }

   @Test
   public void computePolicyGet() throws Exception {
      // vm-21 is compliant with policy-1, while an unknown policy id gives not_found.
      assertEquals("COMPLIANT", call("compute.vm.policies", "get", "{'vm': 'vm-21', 'policy': 'policy-1'}")
            .get("status").asText());
      assertEquals(NOT_FOUND, error(call("compute.vm.policies", "get", "{'vm': 'vm-21', 'policy': 'policy-9'}")));
   }
}
