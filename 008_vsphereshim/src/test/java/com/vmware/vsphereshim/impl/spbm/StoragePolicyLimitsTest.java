package com.vmware.vsphereshim.impl.spbm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vsphereshim.impl.vcenter.vm.VmJobsFixture;

import java.io.File;

import org.junit.jupiter.api.Test;

import standin.mgmt.ManagementServer;

/**
 * The storage-policy limits through the shim's joined providers, against a stand-in whose policy
 * API lists more requirement policies than a list may return and names no replication manager.
 * (The jobs themselves run through the started endpoint: 002's StoragePolicyJobTest.)
 */
public class StoragePolicyLimitsTest {

   @Test
   public void tooManyPoliciesAndNoReplicationManager() throws Exception {
      ObjectMapper json = new ObjectMapper();
      // The tree is cast to ObjectNode so the objects under it can be changed before writing it
      // back.
      ObjectNode inventory = (ObjectNode) json.readTree(ManagementServer.class.getResource("/standin/mgmt/inventory.json"));
      for (JsonNode o : inventory.path("objects")) {
         // path() gives a missing node instead of null, so objects without "api" or "type" simply
         // fail both matches.
         if (o.path("api").asText().equals("pbm") && o.path("type").asText().equals("ServiceInstance")) {
            ((ObjectNode) o.path("props").path("content")).remove("replicationManager");
         }
         if (o.path("api").asText().equals("pbm") && o.path("type").asText().equals("ProfileManager")) {
            ArrayNode profiles = (ArrayNode) o.path("props").path("profiles");
            // The loop pads the list until it has 1025 entries. With 3 profiles already present, i
            // runs 3..1024 and adds 1022. If the list already has more than 1024, nothing is
            // added.
            for (int i = profiles.size(); i <= 1024; i++) {
               profiles.addObject().put("_type", "pbm.profile.Profile").put("name", "p" + i)
                     .putObject("profileId").put("uniqueId", "p" + i);
            }
         }
      }
      // The fixture takes a file path, so the edited tree goes to a temp file that is removed when
      // the JVM exits.
      File file = File.createTempFile("inventory", ".json");
      file.deleteOnExit();
      json.writeValue(file, inventory);
      try (VmJobsFixture shim = new VmJobsFixture(file.getPath())) {
         // A missing "_error" reads as "", so an unexpected success fails with an empty actual
         // value.
         assertEquals("com.vmware.vapi.std.errors.unable_to_allocate_resource",
               shim.call("storage.policies", "list", "{'filter': null}").path("_error").asText());
         assertEquals("com.vmware.vapi.std.errors.unsupported",
               shim.call("storage.policies.compliance", "list", "{'filter': {'status': ['COMPLIANT']}}")
                     .path("_error").asText());
      }
   }
}
