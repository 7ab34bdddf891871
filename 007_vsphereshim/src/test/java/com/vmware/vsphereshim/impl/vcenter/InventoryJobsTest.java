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
 * The inventory jobs (datacenters, folders, networks, datastores, clusters, resource pools, hosts,
 * customization specs, compute policies) through the shim against the management-server stand-in.
 */
public class InventoryJobsTest {
   private static final String NOT_FOUND = "com.vmware.vapi.std.errors.not_found";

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

   private static Set<String> ids(JsonNode summaries, String field) {
      Set<String> ids = new HashSet<>();
      summaries.forEach(s -> ids.add(s.get(field).asText()));
      return ids;
   }

   private static Set<String> set(String... ids) {
      return new HashSet<>(Arrays.asList(ids));
   }

   private static String error(JsonNode result) {
      return result.path("_error").asText();
   }

   @Test
   public void datacenterListAndGet() throws Exception {
      assertEquals(set("datacenter-2"), ids(call("datacenter", "list",
            "{'filter': {'folders': ['group-d1'], 'names': ['Datacenter']}}"), "datacenter"));
      assertEquals("group-h4", call("datacenter", "get", "{'datacenter': 'datacenter-2'}").get("host_folder").asText());
      assertEquals(NOT_FOUND, error(call("datacenter", "get", "{'datacenter': 'datacenter-99'}")));
   }

   @Test
   public void datacenterCreateRefusesDuplicateNameAndDeleteRemovesIt() throws Exception {
      String dc = call("datacenter", "create", "{'spec': {'name': 'Lab', 'folder': 'group-d1'}}").asText();
      assertEquals("com.vmware.vapi.std.errors.already_exists",
            error(call("datacenter", "create", "{'spec': {'name': 'Lab', 'folder': 'group-d1'}}")));
      assertTrue(call("datacenter", "delete", "{'datacenter': '" + dc + "', 'force': null}").isNull());
      assertEquals(NOT_FOUND, error(call("datacenter", "get", "{'datacenter': '" + dc + "'}")));
   }

   @Test
   public void nonEmptyDatacenterIsDeletedOnlyWithForce() throws Exception {
      String dc = call("datacenter", "create", "{'spec': {'name': 'Branch', 'folder': 'group-d1'}}").asText();
      String hostFolder = call("datacenter", "get", "{'datacenter': '" + dc + "'}").get("host_folder").asText();
      String host = call("host", "create", "{'spec': {'hostname': 'branch-01.localdomain', 'user_name': 'root', "
            + "'password': 'secret', 'folder': '" + hostFolder + "', 'thumbprint_verification': 'NONE'}}").asText();
      assertEquals("com.vmware.vapi.std.errors.resource_in_use",
            error(call("datacenter", "delete", "{'datacenter': '" + dc + "', 'force': false}")));
      assertTrue(call("datacenter", "delete", "{'datacenter': '" + dc + "', 'force': true}").isNull());
      assertEquals(set(), ids(call("host", "list", "{'filter': {'hosts': ['" + host + "']}}"), "host"));
   }

   @Test
   public void folderListByTypeAndDatacenter() throws Exception {
      assertEquals(set("group-d1"), ids(call("folder", "list", "{'filter': {'type': 'DATACENTER'}}"), "folder"));
      assertEquals(set("group-h4"), ids(call("folder", "list",
            "{'filter': {'type': 'HOST', 'datacenters': ['datacenter-2']}}"), "folder"));
      assertEquals(set("group-v40"), ids(call("folder", "list", "{'filter': {'parent_folders': ['group-v3']}}"), "folder"));
   }

   @Test
   public void networkListByType() throws Exception {
      assertEquals(set("network-13", "dvportgroup-16", "network-o17"),
            ids(call("network", "list", "{'filter': null}"), "network"));
      assertEquals(set("network-o17"), ids(call("network", "list",
            "{'filter': {'types': ['OPAQUE_NETWORK']}}"), "network"));
   }

   @Test
   public void datastoreListAndGet() throws Exception {
      assertEquals(set("datastore-12"), ids(call("datastore", "list", "{'filter': {'types': ['NFS']}}"), "datastore"));
      JsonNode info = call("datastore", "get", "{'datastore': 'datastore-11'}");
      assertEquals("VMFS", info.get("type").asText());
      assertTrue(info.get("thin_provisioning_supported").asBoolean());
      assertEquals(NOT_FOUND, error(call("datastore", "get", "{'datastore': 'datastore-99'}")));
   }

   @Test
   public void clusterListAndGet() throws Exception {
      JsonNode clusters = call("cluster", "list", "{'filter': {'datacenters': ['datacenter-2']}}");
      assertEquals(set("domain-c7"), ids(clusters, "cluster"));
      assertTrue(clusters.get(0).get("ha_enabled").asBoolean());
      assertEquals("resgroup-8", call("cluster", "get", "{'cluster': 'domain-c7'}").get("resource_pool").asText());
   }

   @Test
   public void resourcePoolListAndGet() throws Exception {
      assertEquals(set("resgroup-14"), ids(call("resource_pool", "list",
            "{'filter': {'parent_resource_pools': ['resgroup-8']}}"), "resource_pool"));
      assertEquals(set("resgroup-20"), ids(call("resource_pool", "list",
            "{'filter': {'hosts': ['host-19']}}"), "resource_pool"));
      assertEquals("resgroup-14", call("resource_pool", "get", "{'resource_pool': 'resgroup-8'}")
            .get("resource_pools").get(0).asText());
      assertEquals(0, call("resource_pool", "get", "{'resource_pool': 'resgroup-14'}").get("resource_pools").size());
   }

   @Test
   public void hostListByClusterFolderAndStandalone() throws Exception {
      assertEquals(set("host-9", "host-10"), ids(call("host", "list",
            "{'filter': {'clusters': ['domain-c7']}}"), "host"));
      assertEquals(set("host-19"), ids(call("host", "list",
            "{'filter': {'folders': ['group-h4'], 'standalone': true, 'datacenters': ['datacenter-2']}}"), "host"));
   }

   @Test
   public void hostConnectAndDisconnect() throws Exception {
      assertTrue(call("host", "connect", "{'host': 'host-19'}").isNull());
      assertEquals("com.vmware.vapi.std.errors.already_in_desired_state", error(call("host", "connect", "{'host': 'host-19'}")));
      assertTrue(call("host", "disconnect", "{'host': 'host-19'}").isNull());
      assertEquals(set("host-19"), ids(call("host", "list",
            "{'filter': {'hosts': ['host-19'], 'connection_states': ['DISCONNECTED']}}"), "host"));
   }

   @Test
   public void hostCreateChecksThumbprintAndDeleteRemovesIt() throws Exception {
      String spec = "{'spec': {'hostname': 'host-05.localdomain', 'user_name': 'root', 'password': 'secret', "
            + "'folder': 'group-h4', 'thumbprint_verification': ";
      assertEquals("com.vmware.vapi.std.errors.invalid_argument",
            error(call("host", "create", spec + "'THUMBPRINT', 'thumbprint': '00:11:22'}}")));
      String host = call("host", "create", spec + "'NONE'}}").asText();
      assertEquals("com.vmware.vapi.std.errors.already_exists", error(call("host", "create", spec + "'NONE'}}")));
      assertEquals(set(host), ids(call("host", "list", "{'filter': {'names': ['host-05.localdomain']}}"), "host"));
      assertTrue(call("host", "delete", "{'host': '" + host + "'}").isNull());
      assertEquals(NOT_FOUND, error(call("host", "delete", "{'host': '" + host + "'}")));
      assertEquals("com.vmware.vapi.std.errors.resource_in_use", error(call("host", "delete", "{'host': 'host-9'}")));
   }

   @Test
   public void customizationSpecListByOsType() throws Exception {
      assertEquals(set("linux-dhcp"), ids(call("guest.customization_specs", "list",
            "{'filter': {'os_type': 'LINUX'}}"), "name"));
   }

   @Test
   public void computePolicyGet() throws Exception {
      assertEquals("COMPLIANT", call("compute.vm.policies", "get", "{'vm': 'vm-21', 'policy': 'policy-1'}")
            .get("status").asText());
      assertEquals(NOT_FOUND, error(call("compute.vm.policies", "get", "{'vm': 'vm-21', 'policy': 'policy-9'}")));
   }
}
