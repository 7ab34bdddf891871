/*
 * Exercises com.vmware.cis.session logins by user and password over REST, by bearer SAML token
 * over JSON-RPC and REST, and by holder-of-key token. It also covers how a session ends: by
 * logout, by token expiry and by idleness. The expiry tests depend on the limits StartedEndpoint
 * writes to the endpoint's properties: a 4000 ms idle time and a 1000 ms minimum session lifespan.
 * Tests that end a session use their own login, so no test loses another's session. Every refusal
 * goes through assertUnauthenticated.
 */
package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.protocol.common.json.JsonRpc;
import com.vmware.vapi.rest.cis.auth.CompressUtils;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;

import java.io.FileInputStream;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E2: user sessions of com.vmware.cis.session over REST and JSON-RPC. */
class SessionJobTest {

   private static StartedEndpoint endpoint;

   @BeforeAll
   static void start() throws Exception {
      endpoint = StartedEndpoint.get();
   }

   @Test
   void loginGetAndLogoutOverRest() throws Exception {
      // The session id from a Basic login, read from the "value" of the answer.
      String session = endpoint.login();
      HttpResponse<String> info = endpoint.send("GET", "/rest/session", null, StartedEndpoint.SESSION_HEADER, session);
      assertEquals(StartedEndpoint.USER, StartedEndpoint.JSON.readTree(info.body()).at("/value/user").asText());
      // the verb servlet, the session id as a cookie
      info = endpoint.send("GET", "/api/session", null, "Cookie", StartedEndpoint.SESSION_HEADER + "=" + session);
      assertEquals(200, info.statusCode());
      // After logout the same id is refused, which shows the session ended on the server.
      assertEquals(200, endpoint.send("DELETE", "/rest/session", null, StartedEndpoint.SESSION_HEADER, session).statusCode());
      assertUnauthenticated(endpoint.send("GET", "/rest/session", null, StartedEndpoint.SESSION_HEADER, session));
   }

   @Test
   void wrongPasswordAndNoSessionAreRefused() throws Exception {
      // Wrong credentials at login are refused with the same 401 as a missing session.
      assertUnauthenticated(endpoint.send("POST", "/rest/session", null,
            "Authorization", StartedEndpoint.basic(StartedEndpoint.USER, "wrong")));
      assertUnauthenticated(endpoint.send("GET", "/rest/vcenter/vm/vm-21/power", null));
      // A literal JSON null security context; rpc returns the whole answer when it has an error
      // member, hence the /error path.
      JsonNode result = endpoint.rpc("/api", "com.vmware.cis.session", "get", "{}", "null");
      assertEquals("com.vmware.vapi.std.errors.unauthenticated", result.at("/error/_error").asText());
   }

   @Test
   void loginWithBearerTokenOverJsonRpc() throws Exception {
      String session = bearerLogin(600);
      JsonNode info = endpoint.rpc("/api", "com.vmware.cis.session", "get", "{}", StartedEndpoint.sessionCtx(session));
      assertEquals(StartedEndpoint.USER, info.at("/output/user").asText());
   }

   @Test
   void loginWithBearerTokenOverRest() throws Exception {
      // Confirmation NONE makes a bearer token, so no key is needed and sts gets no holder-of-key
      // config.
      SamlToken token = endpoint.sts(null).acquireToken(StartedEndpoint.USER, StartedEndpoint.PASSWORD,
            new TokenSpec.Builder(600).confirmation(TokenSpec.Confirmation.NONE).createTokenSpec());
      // The token's XML is compressed with CompressUtils and sent in a SIGN token="..." header.
      HttpResponse<String> login = endpoint.send("POST", "/api/session", null,
            "Authorization", "SIGN token=\"" + new CompressUtils().compress(token.toXml()) + "\"");
      assertEquals(200, login.statusCode());
      assertUnauthenticated(endpoint.send("POST", "/api/session", null,
            "Authorization", "SIGN token=\"" + new CompressUtils().compress("not a token") + "\""));
   }

   @Test
   void sessionEndsWhenItsTokenExpires() throws Exception {
      // A 3-second token; the endpoint's 1000 ms minimum lifespan lets a session this short exist.
      String session = bearerLogin(3);
      int status;
      // Polls once a second for up to 10 s and stops at the first non-200. Calls come 1 s apart,
      // well under the 4000 ms idle limit, so a 401 here can only come from token expiry; if none
      // comes, status stays 200 and the assertion fails.
      long deadline = System.currentTimeMillis() + 10_000;
      do {
         // called each second, so never idle
         status = endpoint.send("GET", "/rest/session", null, StartedEndpoint.SESSION_HEADER, session).statusCode();
         Thread.sleep(1000);
      } while (status == 200 && System.currentTimeMillis() < deadline);
      assertEquals(401, status);
   }

   /**
    * Gets a bearer token of the given lifetime and passes its XML in a saml_bearer_token security
    * context; the create output is the session id.
    */
   private static String bearerLogin(long lifetimeSec) throws Exception {
      SamlToken token = endpoint.sts(null).acquireToken(StartedEndpoint.USER, StartedEndpoint.PASSWORD,
            new TokenSpec.Builder(lifetimeSec).confirmation(TokenSpec.Confirmation.NONE).createTokenSpec());
      // writeValueAsString quotes and escapes the XML so it forms a valid JSON string member.
      String ctx = "{\"authn_scheme_id\":\"com.vmware.vapi.std.security.saml_bearer_token\",\"samlToken\":"
            + StartedEndpoint.JSON.writeValueAsString(token.toXml()) + "}";
      return endpoint.rpc("/api", "com.vmware.cis.session", "create", "{}", ctx).get("output").asText();
   }

   @Test
   void loginWithHolderOfKeyTokenOverJsonRpc() throws Exception {
      // The endpoint's own keystore from the build output; its key and certificate under the alias
      // api-endpoint make the holder-of-key token.
      KeyStore keystore = KeyStore.getInstance("JKS");
      try (FileInputStream in = new FileInputStream("target/classes/config/endpoint.jks")) {
         keystore.load(in, "changeit".toCharArray());
      }
      PrivateKey key = (PrivateKey) keystore.getKey("api-endpoint", "changeit".toCharArray());
      X509Certificate certificate = (X509Certificate) keystore.getCertificate("api-endpoint");
      // The token is acquired by certificate, with no user password.
      SamlToken token = endpoint.sts(new SecurityTokenServiceConfig.HolderOfKeyConfig(key, certificate, null))
            .acquireTokenByCertificate(new TokenSpec.Builder(600).createTokenSpec());
      // Written by the library's JsonRpc with a SAML security context that holds both the token
      // and the private key, rather than by StartedEndpoint.invocation.
      byte[] signed = JsonRpc.writeRequest(1, "com.vmware.cis.session", "create", new StructValue("operation-input"),
            new ExecutionContext(null, SecurityContextFactory.createSamlSecurityContext(token, key)));
      String session = endpoint.rpc("/api", signed).get("output").asText();
      JsonNode info = endpoint.rpc("/api", "com.vmware.cis.session", "get", "{}", StartedEndpoint.sessionCtx(session));
      // The user is the certificate's principal, not USER.
      assertEquals("api-endpoint@standin.local", info.at("/output/user").asText());
   }

   @Test
   void idleSessionEnds() throws Exception {
      String session = endpoint.login();
      // 6500 ms without any call exceeds the 4000 ms idle limit.
      Thread.sleep(StartedEndpoint.IDLE_MILLIS + 2500);
      assertUnauthenticated(endpoint.send("GET", "/rest/session", null, StartedEndpoint.SESSION_HEADER, session));
   }

   /**
    * A refusal must carry 401, a WWW-Authenticate header starting with Basic, and the
    * unauthenticated error type in the body.
    */
   private static void assertUnauthenticated(HttpResponse<String> response) throws Exception {
      assertEquals(401, response.statusCode());
      assertTrue(response.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
      assertEquals("com.vmware.vapi.std.errors.unauthenticated",
            StartedEndpoint.JSON.readTree(response.body()).get("type").asText());
   }
}
