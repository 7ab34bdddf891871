package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * E3: a shim operation over JSON-RPC with the session of a user/password login passes the
 * security dispatcher and the interposers and reaches the provider, which calls the stand-in
 * with the backend session the endpoint opened for the user (S1).
 */
class JsonRpcJobTest {

   private static StartedEndpoint endpoint;

   @BeforeAll
   static void start() throws Exception {
      endpoint = StartedEndpoint.get();
   }

   @Test
   void shimOperationWithSessionOfPasswordLogin() throws Exception {
      String login = "{\"authn_scheme_id\":\"com.vmware.vapi.std.security.user_pass\",\"userName\":\""
            + StartedEndpoint.USER + "\",\"password\":{\"secret\":\"" + StartedEndpoint.PASSWORD + "\"}}";
      String session = endpoint.rpc("/api", "com.vmware.cis.session", "create", "{}", login).get("output").asText();
      String ctx = StartedEndpoint.sessionCtx(session);
      assertEquals("POWERED_ON", endpoint.rpc("/api", "com.vmware.vcenter.vm.power", "get", "{\"vm\":\"vm-22\"}", ctx)
            .at("/output/state").asText());
      assertEquals("com.vmware.vapi.std.errors.not_found",
            endpoint.rpc("/api", "com.vmware.vcenter.vm.power", "get", "{\"vm\":\"vm-404\"}", ctx).at("/error/_error").asText());
   }

   @Test
   void messageThatIsNoRequestGetsProtocolError() throws Exception {
      JsonNode answer = endpoint.rpc("/api", "{\"jsonrpc\":\"2.0\",\"id\":1}".getBytes(StandardCharsets.UTF_8));
      assertEquals(-32601, answer.at("/error/code").asInt());
   }
}
