/*
 * Checks that a network list whose matches exceed a thousand objects fails with
 * unable_to_allocate_resource, while a narrow filter over the same grown inventory still answers.
 * The test reads the shipped inventory JSON, appends generated networks, writes the result to a
 * temporary file and starts a VmJobsFixture on that file.
 */
package com.vmware.vsphereshim.impl.vcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vsphereshim.impl.vcenter.vm.VmJobsFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.mgmt.ManagementServer;

/** A list job that matches more than a thousand objects fails instead of answering part of them. */
public class InventoryListLimitTest {

   @Test
   public void moreThanAThousandNetworksAreTooManyMatches(@TempDir Path dir) throws Exception {
      ObjectMapper json = new ObjectMapper();
      ObjectNode inventory = (ObjectNode) json.readTree(
            ManagementServer.class.getResourceAsStream("/standin/mgmt/inventory.json"));
      ArrayNode objects = (ArrayNode) inventory.get("objects");
      // The thousand added networks, together with the networks already in the shipped inventory
      // such as VM Network, push the unfiltered match count past the limit.
      for (int i = 0; i < 1000; i++) {
         ObjectNode network = objects.addObject().put("type", "Network").put("id", "network-x" + i);
         // Each generated network gets the same parent folder; the filtered call below expects
         // segment-1 to match datacenter-2 through it.
         network.putObject("props").put("name", "segment-" + i).put("parent", "Folder:group-n6");
      }
      Path file = dir.resolve("inventory.json");
      json.writeValue(file.toFile(), inventory);
      try (VmJobsFixture shim = new VmJobsFixture(file.toString())) {
         assertEquals("com.vmware.vapi.std.errors.unable_to_allocate_resource",
               shim.call("network", "list", "{'filter': null}").path("_error").asText());
         // The limit counts matches, not inventory size: type, two names and one datacenter leave
         // VM Network and segment-1, so two results come back.
         assertEquals(2, shim.call("network", "list", "{'filter': {'types': ['STANDARD_PORTGROUP'], "
               + "'names': ['VM Network', 'segment-1'], 'datacenters': ['datacenter-2']}}").size());
      }
   }
}
