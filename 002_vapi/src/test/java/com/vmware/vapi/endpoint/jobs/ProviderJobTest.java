package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * E11, E16, E17: the stand-in's data service, registered with its lookup service, is a connected
 * provider; its tasks are reached through the endpoint's task aggregator; activation cancel asks
 * the management server's task collector.
 */
class ProviderJobTest {

   private static final String TASKS = "com.vmware.cis.tasks";
   private static StartedEndpoint endpoint;
   private static String session;

   @BeforeAll
   static void start() throws Exception {
      endpoint = StartedEndpoint.get();
      session = endpoint.login();
   }

   @Test
   void providerTasksAreListedAndReadThroughTheAggregator() throws Exception {
      // a power-on and a power-off of the same VM: two tasks on the management server
      assertEquals(200, endpoint.send("POST", "/rest/vcenter/vm/vm-21/power/start", null,
            StartedEndpoint.SESSION_HEADER, session).statusCode());
      assertEquals(200, endpoint.send("POST", "/rest/vcenter/vm/vm-21/power/stop", null,
            StartedEndpoint.SESSION_HEADER, session).statusCode());
      String ctx = StartedEndpoint.sessionCtx(session);
      JsonNode tasks = endpoint.rpc("/api", TASKS, "list", "{}", ctx).get("output");
      assertTrue(tasks.size() >= 2, tasks.toString());
      String task = null;
      for (JsonNode entry : tasks) {
         if ("SUCCEEDED".equals(entry.at("/value/status").asText())) {
            task = entry.get("key").asText();
         }
      }
      assertTrue(task.endsWith(":dataservice"), task);
      JsonNode info = endpoint.rpc("/api", TASKS, "get", "{\"task\":\"" + task + "\"}", ctx);
      assertEquals("SUCCEEDED", info.at("/output/status").asText());
      // an ended task cannot be cancelled; an unknown provider's task is not found
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            endpoint.rpc("/api", TASKS, "cancel", "{\"task\":\"" + task + "\"}", ctx).at("/error/_error").asText());
      assertEquals("com.vmware.vapi.std.errors.not_found",
            endpoint.rpc("/api", TASKS, "get", "{\"task\":\"task-1:elsewhere\"}", ctx).at("/error/_error").asText());
   }

   @Test
   void activationCancelOfAnUnknownActivationIsNotFound() throws Exception {
      JsonNode answer = endpoint.rpc("/api", "com.vmware.vapi.vcenter.activation", "cancel",
            "{\"activation_id\":\"no-such-activation\"}", StartedEndpoint.sessionCtx(session));
      assertEquals("com.vmware.vapi.std.errors.not_found", answer.at("/error/_error").asText());
   }
}
