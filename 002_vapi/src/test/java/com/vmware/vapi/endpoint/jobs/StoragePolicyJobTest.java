/*
 * Tests the storage-policy services over REST and JSON-RPC with one login shared by all tests. The
 * rest and rpc helpers let inputs be written with single quotes and turn each into a double quote
 * before sending. The tests share server state: p5 assigns Gold to a disk of vm-22, which would
 * add vm-22 to the Gold list that p3 asserts. The name order set on the class runs p3 first.
 * Results that come back in lists are compared after sorted, so the server's order does not
 * matter.
 */
package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * P1-P6: the storage-policy jobs over REST and JSON-RPC, after a login, against the stand-in's
 * shipped policies (Gold on datastore-11 for vm-21 and its disk and for vm-23, the datastore
 * default on vm-23's disk, Bronze unused). In name order, so P5's assignments come after P3.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class StoragePolicyJobTest {
   /**
    * Policy ids of the shipped data; p1 checks their names.
    */
   private static final String DEFAULT = "aa6d5a82-1c88-45da-85d3-3d74b91a5bad";
   private static final String GOLD = "c4e5f6a7-2b3c-4d5e-8f90-1a2b3c4d5e6f";
   private static final String BRONZE = "0f3b9e2d-7c41-4a5e-b6d8-2e9f1a4c7b30";

   private static StartedEndpoint endpoint;
   private static String session;

   @BeforeAll
   static void start() throws Exception {
      endpoint = StartedEndpoint.get();
      session = endpoint.login();
   }

   /**
    * Any apostrophe in a body also becomes a double quote. The status is asserted with the body as
    * the failure message, and an empty answer body gives null, so a caller must not read from the
    * result of a call that answers with no content.
    */
   private static JsonNode rest(String method, String path, String body, int status) throws Exception {
      HttpResponse<String> response = endpoint.send(method, path, body == null ? null : body.replace('\'', '"'),
            StartedEndpoint.SESSION_HEADER, session, "Content-Type", "application/json");
      assertEquals(status, response.statusCode(), response.body());
      return response.body().isEmpty() ? null : StartedEndpoint.JSON.readTree(response.body());
   }

   /**
    * Returns the "result" of the call, or the whole answer when it has an error member.
    */
   private static JsonNode rpc(String service, String operation, String input) throws Exception {
      return endpoint.rpc("/api", service, operation, input.replace('\'', '"'), StartedEndpoint.sessionCtx(session));
   }

   /**
    * path() gives a missing node for an absent field, which reads as an empty string instead of
    * throwing.
    */
   private static List<String> sorted(JsonNode list, String field) {
      List<String> values = new ArrayList<>();
      list.forEach(n -> values.add(n.path(field).asText()));
      Collections.sort(values);
      return values;
   }

   @Test
   void p1PoliciesAndTheirCompatibleDatastores() throws Exception {
      assertEquals(List.of("Bronze", "Datastore Default", "Gold"),
            sorted(rest("GET", "/rest/vcenter/storage/policies", null, 200).get("value"), "name"));
      // The filter is a repeated query parameter; the unknown id nope is dropped silently, not
      // reported as an error.
      assertEquals(List.of(GOLD), sorted(rest("GET", "/rest/vcenter/storage/policies?filter.policies=" + GOLD
            + "&filter.policies=nope", null, 200).get("value"), "policy"));
      // Of the two datastores, only datastore-11 is compatible with Gold.
      assertEquals(List.of("datastore-11"), sorted(rest("POST", "/rest/vcenter/storage/policies/" + GOLD
            + "/check-compatibility", "{'datastores': ['datastore-11', 'datastore-12']}", 200)
            .at("/value/compatible_datastores"), "datastore"));
      assertEquals("com.vmware.vapi.std.errors.not_found", rest("POST",
            "/rest/vcenter/storage/policies/nope/check-compatibility", "{'datastores': ['datastore-11']}", 404)
            .get("type").asText());
   }

   @Test
   void p2DatastoreDefaultPolicy() throws Exception {
      String service = "com.vmware.vcenter.datastore.default_policy";
      // The default policy of a datastore is its plain id in "output"; an unknown datastore is
      // not_found in the error member.
      assertEquals(DEFAULT, rpc(service, "get", "{'datastore': 'datastore-12'}").get("output").asText());
      assertEquals("com.vmware.vapi.std.errors.not_found",
            rpc(service, "get", "{'datastore': 'datastore-99'}").at("/error/_error").asText());
   }

   @Test
   void p3VmsAndDisksThatUseAPolicy() throws Exception {
      JsonNode gold = rest("GET", "/rest/vcenter/storage/policies/" + GOLD + "/vm", null, 200).get("value");
      assertEquals(List.of("vm-21", "vm-23"), sorted(gold, "key"));
      // An unused policy lists no VMs and answers 200; only an unknown policy is a 404.
      assertEquals(0, rest("GET", "/rest/vcenter/storage/policies/" + BRONZE + "/vm", null, 200).get("value").size());
      rest("GET", "/rest/vcenter/storage/policies/nope/vm", null, 404);
   }

   @Test
   void p4VmsByComplianceStatusThroughBothServices() throws Exception {
      // The check result is ignored; the check gives vm-21 a compliance status before the lists
      // are read.
      rpc("com.vmware.vcenter.vm.storage.policy.compliance", "check", "{'vm': 'vm-21', 'check_spec': null}");
      // Only vm-21 is expected, so vm-22 is not reported under either status.
      JsonNode byVm = rpc("com.vmware.vcenter.storage.policies.compliance.vm", "list",
            "{'filter': {'status': ['COMPLIANT', 'UNKNOWN_COMPLIANCE'], 'vms': ['vm-21', 'vm-22']}}").get("output");
      assertEquals(List.of("vm-21"), sorted(byVm, "key"));
      // The REST list keys each entry by "vm", the JSON-RPC list by "key".
      assertEquals(List.of("vm-21"), sorted(rest("GET",
            "/rest/vcenter/storage/policies/compliance?filter.status=COMPLIANT", null, 200).get("value"), "vm"));
      // A status outside the enumeration is a 400 invalid_argument.
      assertEquals("com.vmware.vapi.std.errors.invalid_argument", rest("GET",
            "/rest/vcenter/storage/policies/compliance?filter.status=BOGUS", null, 400).get("type").asText());
   }

   @Test
   void p5VmPolicyGetAndUpdate() throws Exception {
      String path = "/rest/vcenter/vm/vm-22/storage/policy";
      // vm-22 starts with no policies, shown as a null vm_home and an empty disks list.
      JsonNode none = rest("GET", path, null, 200).get("value");
      assertTrue(none.get("vm_home").isNull());
      assertEquals(0, none.get("disks").size());
      // Sets Bronze on the VM home and Gold on disk 2000.
      rest("PATCH", path, "{'spec': {'vm_home': {'type': 'USE_SPECIFIED_POLICY', 'policy': '" + BRONZE
            + "'}, 'disks': [{'key': '2000', 'value': {'type': 'USE_SPECIFIED_POLICY', 'policy': '" + GOLD
            + "'}}]}}", 200);
      JsonNode info = rest("GET", path, null, 200).get("value");
      // vm_home reads back as the bare policy id, and disks as key and value pairs.
      assertEquals(BRONZE, info.get("vm_home").asText());
      assertEquals(GOLD, info.at("/disks/0/value").asText());
      // An unknown policy id in an update is invalid_argument (400), not not_found.
      assertEquals("com.vmware.vapi.std.errors.invalid_argument", rest("PATCH", path,
            "{'spec': {'vm_home': {'type': 'USE_SPECIFIED_POLICY', 'policy': 'nope'}}}", 400).get("type").asText());
      // USE_SPECIFIED_POLICY without a policy is refused the same way.
      assertEquals("com.vmware.vapi.std.errors.invalid_argument", rest("PATCH", path,
            "{'spec': {'vm_home': {'type': 'USE_SPECIFIED_POLICY'}}}", 400).get("type").asText());
   }

   @Test
   void p6VmComplianceGetAndCheck() throws Exception {
      String service = "com.vmware.vcenter.vm.storage.policy.compliance";
      assertEquals("UNKNOWN_COMPLIANCE",
            rpc(service, "get", "{'vm': 'vm-23'}").at("/output/overall_compliance").asText());
      // Only the VM home is checked, so it gets a status while the disk stays UNKNOWN_COMPLIANCE.
      JsonNode home = rpc(service, "check", "{'vm': 'vm-23', 'check_spec': {'vm_home': true, 'disks': []}}");
      assertEquals("NON_COMPLIANT", home.at("/output/vm_home/status").asText());
      assertEquals("UNKNOWN_COMPLIANCE", home.at("/output/disks/0/value/status").asText());
      // The REST check without a body also checks the disk, which then becomes COMPLIANT.
      JsonNode all = rest("POST", "/rest/vcenter/vm/vm-23/storage/policy/compliance/check", null, 200);
      assertEquals("COMPLIANT", all.at("/value/disks/0/value/status").asText());
   }
}
