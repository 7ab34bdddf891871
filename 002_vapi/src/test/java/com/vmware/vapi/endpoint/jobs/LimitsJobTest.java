/*
 * Starts its own endpoint with tight limits passed as extra properties and checks that each limit
 * refuses a call. The limits covered are anonymous calls, the global request rate, requests in
 * flight and the size of a provider answer. Refusals show as a JSON-RPC service_unavailable or
 * internal_server_error, or as HTTP 429 for the global rate.
 */
package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * E9: the global rate, anonymous rate, in-flight and response size limits refuse calls, on an
 * endpoint of their own with tight limits.
 */
class LimitsJobTest {

   private static final String UNAVAILABLE = "com.vmware.vapi.std.errors.service_unavailable";
   private static StartedEndpoint endpoint;

   @BeforeAll
   static void start() throws Exception {
      // Anonymous calls get two a minute, one request may be in flight at a time, and a provider
      // answer may be at most 300 bytes.
      endpoint = StartedEndpoint.get(String.join("\n",
            // ten requests a second, those above refused at once
            "http.request.rate.count=10",
            "http.request.rate.interval=1",
            "http.request.rate.delayMs=-1",
            "http.anonymous.request.rate.count=2",
            "http.anonymous.request.rate.interval=60",
            "http.request.inflight.maxCount=1",
            "http.response.maxSize=300"));
   }

   @Test
   void anonymousCallsAreLimited() throws Exception {
      JsonNode third = null;
      for (int i = 0; i < 3; i++) {
         third = endpoint.rpc("/api", "com.vmware.vapi.std.introspection.service", "get",
               "{\"id\":\"com.vmware.cis.session\"}", "null");
      }
      assertEquals(UNAVAILABLE, third.at("/error/_error").asText());
   }

   @Test
   void requestsOverTheGlobalRateAreRefused() throws Exception {
      int status = 200;
      // Up to 11 calls, stopping at the first status other than 200. With ten a second allowed,
      // the eleventh at the latest must be 429, and calls from other tests in the same second can
      // end the loop sooner.
      for (int i = 0; i <= 10 && status == 200; i++) {
         status = endpoint.send("GET", "/health", null).statusCode();
      }
      assertEquals(429, status);
      // the other jobs' requests come in the next second
      Thread.sleep(1000);
   }

   @Test
   void aCallWhileAnotherIsInFlightIsRefused() throws Exception {
      String ctx = StartedEndpoint.sessionCtx(endpoint.login());
      String upgrade = StartedEndpoint.invocation("com.vmware.vcenter.vm.tools", "upgrade", "{\"vm\":\"vm-22\"}",
            "{}", ctx);
      // the stand-in's tasks (in this JVM) take half a second per step while this job runs
      System.setProperty("standin.taskStepMillis", "500");
      try {
         CompletableFuture<HttpResponse<String>> running = endpoint.postAsync("/api", upgrade);
         // 400 ms falls within the first 500 ms step, so the upgrade is still in flight when the
         // session call arrives and is refused.
         Thread.sleep(400);
         assertEquals(UNAVAILABLE, endpoint.rpc("/api", "com.vmware.cis.session", "get", "{}", ctx)
               .at("/error/_error").asText());
         // The long call itself must still finish with a result within 30 s.
         assertTrue(running.get(30, TimeUnit.SECONDS).body().contains("\"result\""));
      } finally {
         // Cleared in finally so the slow steps never outlast this test.
         System.clearProperty("standin.taskStepMillis");
      }
   }

   @Test
   void aProviderAnswerOverTheMaximumSizeIsRefused() throws Exception {
      JsonNode result = endpoint.rpc("/api", "com.vmware.cis.data.resource_model", "query",
            "{\"spec\":{\"resource_models\":[\"Datacenter\"],\"properties\":[\"@modelKey\",\"Datacenter/name\"]}}",
            StartedEndpoint.sessionCtx(endpoint.login()));
      // The oversized answer reaches the caller as internal_server_error, and the log names the
      // 300-byte limit.
      assertEquals("com.vmware.vapi.std.errors.internal_server_error", result.at("/error/_error").asText());
      assertTrue(new String(Files.readAllBytes(Paths.get("target/endpoint-jobs.log")), StandardCharsets.UTF_8)
            .contains("is greater than allowed 300b"));
   }
}
