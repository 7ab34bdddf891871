/*
 * Checks the endpoint's REST routing against the one endpoint StartedEndpoint starts per JVM.
 * Routes are probed from the shipped metadata, a datacenter is taken through create, read and
 * delete, and the error bodies are checked. Each error response carries its error in a "type"
 * member and each success wraps its data in "value", which the value helper unwraps after
 * asserting 200.
 */
package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E4: the REST routes of the routing metadata, their parameters and their errors. */
class RestJobTest {

   /**
    * Shared by every test here; StartedEndpoint.get() starts the endpoint only on its first call
    * in this JVM.
    */
   private static StartedEndpoint endpoint;

   @BeforeAll
   static void start() throws Exception {
      endpoint = StartedEndpoint.get();
   }

   @Test
   void everyShimOperationHasItsRoute() throws Exception {
      JsonNode metadata;
      // Each service in this resource lists operations whose route has a method and a path
      // template.
      try (InputStream in = RestJobTest.class.getResourceAsStream("/com.vmware.vcenter_metadata.json")) {
         metadata = StartedEndpoint.JSON.readTree(in);
      }
      for (JsonNode service : metadata.get("services")) {
         for (JsonNode operation : service.get("operations")) {
            // Every {name} placeholder becomes x-1, e.g. /vcenter/datacenter/{datacenter} becomes
            // /vcenter/datacenter/x-1. The match stops at the first closing brace, so several
            // placeholders in one path are replaced one by one.
            String path = operation.at("/route/path").asText().replaceAll("\\{[^}]+\\}", "x-1");
            // a route that exists reaches the operation, which wants a session
            assertEquals(401, endpoint.send(operation.at("/route/method").asText(), "/api" + path, null).statusCode(),
                  service.get("id").asText() + " " + operation.get("id").asText());
         }
      }
   }

   @Test
   void createGetAndDelete() throws Exception {
      // A header name and value pair, passed as the varargs of send.
      String[] session = { StartedEndpoint.SESSION_HEADER, endpoint.login() };
      HttpResponse<String> created = endpoint.send("POST", "/rest/vcenter/datacenter",
            "{\"spec\":{\"name\":\"dc-rest\",\"folder\":\"group-d1\"}}", session);
      // The create answer wraps the new datacenter's id in "value".
      String datacenter = StartedEndpoint.JSON.readTree(created.body()).get("value").asText();
      // The datacenter created over /rest is read back over /api, so both route prefixes reach the
      // same data.
      assertEquals("dc-rest", value(endpoint.send("GET", "/api/vcenter/datacenter/" + datacenter, null, session))
            .get("name").asText());
      // a parameter from the query string
      assertEquals(200, endpoint.send("DELETE", "/api/vcenter/datacenter/" + datacenter + "?force=true", null, session)
            .statusCode());
      // The route still matches, so this 404 is the operation's not_found error rather than a
      // missing route.
      HttpResponse<String> gone = endpoint.send("GET", "/rest/vcenter/datacenter/" + datacenter, null, session);
      assertEquals(404, gone.statusCode());
      assertEquals("com.vmware.vapi.std.errors.not_found", StartedEndpoint.JSON.readTree(gone.body()).get("type").asText());
   }

   @Test
   void unknownRouteWrongMethodAndBadBody() throws Exception {
      HttpResponse<String> unknown = endpoint.send("GET", "/rest/nothing", null);
      assertEquals(404, unknown.statusCode());
      assertEquals("com.vmware.vapi.std.errors.not_found", StartedEndpoint.JSON.readTree(unknown.body()).get("type").asText());
      // The path exists for other methods, so the answer is 400 unsupported, not 404.
      HttpResponse<String> wrongMethod = endpoint.send("DELETE", "/api/vcenter/vm/vm-21/power", null);
      assertEquals(400, wrongMethod.statusCode());
      assertEquals("com.vmware.vapi.std.errors.unsupported", StartedEndpoint.JSON.readTree(wrongMethod.body()).get("type").asText());
      // A fresh login makes the session valid, so the refusal comes from the body and is not a
      // 401.
      HttpResponse<String> bad = endpoint.send("POST", "/api/vcenter/datacenter", "not json",
            StartedEndpoint.SESSION_HEADER, endpoint.login());
      assertEquals(400, bad.statusCode());
      assertEquals("com.vmware.vapi.std.errors.invalid_argument", StartedEndpoint.JSON.readTree(bad.body()).get("type").asText());
   }

   @Test
   void queryRuleServesTheDataServiceQuery() throws Exception {
      // the data service's query takes one query spec: the $query rule gives it its route plus /$query
      JsonNode result = value(endpoint.send("POST", "/rest/cis/data/resource-model/$query",
            "{\"spec\":{\"resource_models\":[\"Datacenter\"],\"properties\":[\"Datacenter/name\"]}}",
            StartedEndpoint.SESSION_HEADER, endpoint.login()));
      // Only Datacenter/name is requested, so property_values[0] of each item is the datacenter's
      // name.
      List<String> names = new ArrayList<>();
      for (JsonNode item : result.get("items")) {
         names.add(item.get("property_values").get(0).asText());
      }
      assertEquals(Collections.singletonList("Datacenter"), names);
   }

   /**
    * The body is the failure message, so a wrong status shows the endpoint's error; a missing
    * "value" gives null.
    */
   private static JsonNode value(HttpResponse<String> response) throws Exception {
      assertEquals(200, response.statusCode(), response.body());
      return StartedEndpoint.JSON.readTree(response.body()).get("value");
   }
}
