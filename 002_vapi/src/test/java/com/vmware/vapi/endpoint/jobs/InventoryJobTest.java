/*
 * Checks the vCenter REST inventory lists and their filters on the shared started endpoint, plus a
 * few host, datacenter, customization spec and compute policy calls. One session is logged in
 * before all tests, and its header goes with every request. Most lists are compared as sets of
 * ids, so the order of results does not matter.
 */
package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S14-S18 over REST through the started endpoint. */
class InventoryJobTest {

   private static StartedEndpoint endpoint;
   private static String[] session;

   @BeforeAll
   static void start() throws Exception {
      endpoint = StartedEndpoint.get();
      // Header name and value in one array, passed to send as its trailing arguments.
      session = new String[] { StartedEndpoint.SESSION_HEADER, endpoint.login() };
   }

   private static String call(String method, String path, int status) throws Exception {
      HttpResponse<String> response = endpoint.send(method, path, null, session);
      // The body serves as the failure message, so a wrong status shows the server's answer.
      assertEquals(status, response.statusCode(), response.body());
      return response.body();
   }

   private static JsonNode list(String path) throws Exception {
      // The path is appended to /rest/vcenter/, and the summaries are read from the value field of
      // the answer.
      return StartedEndpoint.JSON.readTree(call("GET", "/rest/vcenter/" + path, 200)).get("value");
   }

   /** The ids (in field) of the summaries a list answers. */
   private static Set<String> ids(String path, String field) throws Exception {
      // A TreeSet drops duplicates and ignores order, so comparing it with Set.of checks
      // membership only.
      Set<String> ids = new TreeSet<>();
      list(path).forEach(summary -> ids.add(summary.get(field).asText()));
      return ids;
   }

   @Test
   void datacenterListByFolderAndName() throws Exception {
      assertEquals(Set.of("datacenter-2"), ids("datacenter?filter.folders=group-d1&filter.names=Datacenter", "datacenter"));
   }

   @Test
   void folderListByTypeDatacenterAndParent() throws Exception {
      assertEquals(Set.of("group-d1"), ids("folder?filter.type=DATACENTER", "folder"));
      assertEquals(Set.of("group-h4"), ids("folder?filter.type=HOST&filter.datacenters=datacenter-2", "folder"));
      assertEquals(Set.of("group-v40"), ids("folder?filter.parent_folders=group-v3", "folder"));
   }

   @Test
   void networkListByType() throws Exception {
      // Without a filter all three networks are listed, and OPAQUE_NETWORK leaves only
      // network-o17.
      assertEquals(Set.of("network-13", "dvportgroup-16", "network-o17"), ids("network", "network"));
      assertEquals(Set.of("network-o17"), ids("network?filter.types=OPAQUE_NETWORK", "network"));
   }

   @Test
   void datastoreListByType() throws Exception {
      assertEquals(Set.of("datastore-12"), ids("datastore?filter.types=NFS", "datastore"));
   }

   @Test
   void clusterListByDatacenter() throws Exception {
      JsonNode clusters = list("cluster?filter.datacenters=datacenter-2");
      assertEquals(1, clusters.size(), clusters.toString());
      assertEquals("domain-c7", clusters.get(0).get("cluster").asText());
      // Besides the id, the single cluster must report HA as enabled.
      assertTrue(clusters.get(0).get("ha_enabled").asBoolean());
   }

   @Test
   void resourcePoolListByParentAndHost() throws Exception {
      assertEquals(Set.of("resgroup-14"), ids("resource-pool?filter.parent_resource_pools=resgroup-8", "resource_pool"));
      assertEquals(Set.of("resgroup-20"), ids("resource-pool?filter.hosts=host-19", "resource_pool"));
   }

   @Test
   void hostListByClusterFolderAndStandalone() throws Exception {
      assertEquals(Set.of("host-9", "host-10"), ids("host?filter.clusters=domain-c7", "host"));
      // The filters combine, so host-19 must lie in folder group-h4, be standalone and belong to
      // datacenter-2.
      assertEquals(Set.of("host-19"),
            ids("host?filter.folders=group-h4&filter.standalone=true&filter.datacenters=datacenter-2", "host"));
   }

   @Test
   void nonEmptyDatacenterIsNotDeletedWithoutForce() throws Exception {
      // Deleting a non-empty datacenter without force gives a 400 whose type is resource_in_use.
      assertEquals("com.vmware.vapi.std.errors.resource_in_use", StartedEndpoint.JSON.readTree(
            call("DELETE", "/rest/vcenter/datacenter/datacenter-2", 400)).get("type").asText());
   }

   @Test
   void hostDisconnectAndConnect() throws Exception {
      // Order matters here. A second disconnect of host-10 gives 400, and connect then returns it
      // to connected. An unknown host gives 404.
      call("POST", "/rest/vcenter/host/host-10/disconnect", 200);
      call("POST", "/rest/vcenter/host/host-10/disconnect", 400);
      call("POST", "/rest/vcenter/host/host-10/connect", 200);
      call("POST", "/rest/vcenter/host/host-99/connect", 404);
   }

   @Test
   void customizationSpecsAndComputePolicy() throws Exception {
      // Filtering specs by WINDOWS must list windows-domain first, and vm-21 must be NOT_COMPLIANT
      // with policy-2.
      assertEquals("windows-domain", StartedEndpoint.JSON.readTree(call("GET",
            "/rest/vcenter/guest/customization-specs?filter.os_type=WINDOWS", 200)).at("/value/0/name").asText());
      assertEquals("NOT_COMPLIANT", StartedEndpoint.JSON.readTree(call("GET",
            "/rest/vcenter/compute/vm/vm-21/policies/policy-2", 200)).at("/value/status").asText());
   }
}
