package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * E11, E13, E16, E17: the stand-in's data service, registered with its lookup service, is a connected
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
      assertTrue(task.endsWith(":vcenterserver"), task);
      JsonNode info = endpoint.rpc("/api", TASKS, "get", "{\"task\":\"" + task + "\"}", ctx);
      assertEquals("SUCCEEDED", info.at("/output/status").asText());
      // an ended task cannot be cancelled; an unknown provider's task is not found
      assertEquals("com.vmware.vapi.std.errors.not_allowed_in_current_state",
            endpoint.rpc("/api", TASKS, "cancel", "{\"task\":\"" + task + "\"}", ctx).at("/error/_error").asText());
      assertEquals("com.vmware.vapi.std.errors.not_found",
            endpoint.rpc("/api", TASKS, "get", "{\"task\":\"task-1:elsewhere\"}", ctx).at("/error/_error").asText());
      // E13: the remote calls are counted over JMX and each call is in the access log
      try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(
            "service:jmx:rmi:///jndi/rmi://localhost:" + endpoint.jmxPort + "/jmxrmi"))) {
         Object calls = jmx.getMBeanServerConnection().getAttribute(new ObjectName(
               "vApiEndpoint.performance:service=com.vmware.cis.tasks,method=list,phase=remoteCall"), "Count");
         assertTrue(((Number) calls).longValue() >= 1, String.valueOf(calls));
      }
      assertTrue(new String(Files.readAllBytes(Paths.get("target/endpoint-jobs.log")), StandardCharsets.UTF_8)
            .contains("Invoking operation list from service " + TASKS));
   }

   @Test
   void theProvidersQueryServiceIsCallableThroughTheEndpoint() throws Exception {
      // its metadata was synced (a routing source of its registration) and a call reaches it
      String ctx = StartedEndpoint.sessionCtx(session);
      JsonNode sources = endpoint.rpc("/api", "com.vmware.vapi.metadata.routing.source", "list", "{}", ctx);
      assertTrue(sources.toString().contains("vcenterserver"), sources.toString());
      JsonNode result = endpoint.rpc("/api", "com.vmware.cis.data.resource_model", "query",
            "{\"spec\":{\"resource_models\":[\"Datacenter\"],\"properties\":[\"@modelKey\",\"Datacenter/name\"]}}", ctx);
      assertEquals("Datacenter", result.at("/output/items/0/property_values/1").asText(), result.toString());
   }

   @Test
   void activationCancelCancelsTheRunningTaskOfThatOperation() throws Exception {
      String ctx = StartedEndpoint.sessionCtx(session);
      String upgrade = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"invoke\",\"params\":{\"serviceId\":"
            + "\"com.vmware.vcenter.vm.tools\",\"operationId\":\"upgrade\",\"input\":{\"vm\":\"vm-22\"},"
            + "\"ctx\":{\"appCtx\":{\"opId\":\"job-e16\"},\"securityCtx\":" + ctx + "}}}";
      // the stand-in's tasks (in this JVM) take a second per step while this job runs
      System.setProperty("standin.taskStepMillis", "1000");
      try {
         CompletableFuture<HttpResponse<String>> answer = HttpClient.newHttpClient().sendAsync(
               HttpRequest.newBuilder(URI.create("http://localhost:" + endpoint.port + "/api"))
                     .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(upgrade))
                     .build(), HttpResponse.BodyHandlers.ofString());
         JsonNode cancel;
         long deadline = System.currentTimeMillis() + 10_000;
         do {
            Thread.sleep(100);
            cancel = endpoint.rpc("/api", "com.vmware.vapi.vcenter.activation", "cancel",
                  "{\"activation_id\":\"job-e16\"}", ctx);
         } while (cancel.has("error") && System.currentTimeMillis() < deadline);
         assertTrue(cancel.has("output"), cancel.toString());
         JsonNode upgraded = StartedEndpoint.JSON.readTree(answer.get(30, TimeUnit.SECONDS).body());
         assertTrue(upgraded.at("/result/error").isObject(), upgraded.toString());
      } finally {
         System.clearProperty("standin.taskStepMillis");
      }
   }

   @Test
   void activationCancelOfAnUnknownActivationIsNotFound() throws Exception {
      JsonNode answer = endpoint.rpc("/api", "com.vmware.vapi.vcenter.activation", "cancel",
            "{\"activation_id\":\"no-such-activation\"}", StartedEndpoint.sessionCtx(session));
      assertEquals("com.vmware.vapi.std.errors.not_found", answer.at("/error/_error").asText());
   }
}
