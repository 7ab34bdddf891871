/*
 * Sends JSON-RPC calls that carry a SAML bearer token security context, both to the /vcenter-shim
 * path and to /api, and checks what comes back. Each test gets a token from the endpoint's STS
 * client with a 600-second lifetime and no confirmation, encodes its XML as a JSON string, and
 * wraps it with tokenCtx. The first test turns the token into a shim session, then reuses that
 * session context for get, a power query and delete. Those later calls only work once create has
 * succeeded, and the final get only fails because delete ran first.
 */
package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * E5 and S1: JSON-RPC straight to the shim (vcenter-servlet) with a SAML token security context,
 * and the shim's own session service (a management-server login by token).
 */
class VcenterServletJobTest {

   /**
    * Path prefix that sends calls straight to the shim instead of through /api.
    */
   private static final String SHIM = "/vcenter-shim";
   /**
    * Set once in start and shared by every test in the class.
    */
   private static StartedEndpoint endpoint;

   @BeforeAll
   static void start() throws Exception {
      endpoint = StartedEndpoint.get();
   }

   @Test
   void shimSessionByTokenThenGetCallAndDelete() throws Exception {
      SamlToken token = endpoint.sts(null).acquireToken(StartedEndpoint.USER, StartedEndpoint.PASSWORD,
            new TokenSpec.Builder(600).confirmation(TokenSpec.Confirmation.NONE).createTokenSpec());
      // The token's XML goes through the JSON writer, so it reaches the context as a quoted,
      // escaped JSON string and not as raw XML.
      JsonNode created = endpoint.rpc(SHIM, "com.vmware.cis.session", "create", "{}", tokenCtx(
            StartedEndpoint.JSON.writeValueAsString(token.toXml())));
      // The "output" of session create is the session id that every later call in this test is
      // bound to.
      String session = created.get("output").asText();
      String ctx = StartedEndpoint.sessionCtx(session);
      assertEquals(StartedEndpoint.USER,
            endpoint.rpc(SHIM, "com.vmware.cis.session", "get", "{}", ctx).at("/output/user").asText());
      assertEquals("POWERED_OFF", endpoint.rpc(SHIM, "com.vmware.vcenter.vm.power", "get", "{\"vm\":\"vm-21\"}", ctx)
            .at("/output/state").asText());
      assertEquals(true, endpoint.rpc(SHIM, "com.vmware.cis.session", "delete", "{}", ctx).has("output"));
      // The same session context is refused right after delete, which shows the delete took effect
      // on the shim's side.
      assertEquals("com.vmware.vapi.std.errors.unauthenticated",
            endpoint.rpc(SHIM, "com.vmware.cis.session", "get", "{}", ctx).at("/error/_error").asText());
   }

   @Test
   void tokenCallOverTheApiReachesTheShim() throws Exception {
      SamlToken token = endpoint.sts(null).acquireToken(StartedEndpoint.USER, StartedEndpoint.PASSWORD,
            new TokenSpec.Builder(600).confirmation(TokenSpec.Confirmation.NONE).createTokenSpec());
      JsonNode result = endpoint.rpc("/api", "com.vmware.vcenter.vm.power", "get", "{\"vm\":\"vm-22\"}",
            tokenCtx(StartedEndpoint.JSON.writeValueAsString(token.toXml())));
      // past the endpoint's checks, the token deserialized for the shim, which wants a session
      assertEquals("com.vmware.api.vcenter.unauthenticated", result.at("/error/messages/0/id").asText());
   }

   @Test
   void unreadableTokenIsRefused() throws Exception {
      // the JSON-RPC servlet's signature check finds no token, so the shim's login refuses it
      JsonNode result = endpoint.rpc(SHIM, "com.vmware.cis.session", "create", "{}", tokenCtx("\"not a token\""));
      assertEquals("com.vmware.vapi.std.errors.unauthenticated", result.at("/error/_error").asText());
   }

   private static String tokenCtx(String token) {
      // The token argument is pasted in without quotes, so callers must pass an already encoded
      // JSON value; that is why the unreadable case passes the quoted text "\"not a token\"".
      return "{\"authn_scheme_id\":\"com.vmware.vapi.std.security.saml_bearer_token\",\"samlToken\":" + token + "}";
   }
}
