package com.vmware.vapi.endpoint.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vapi.endpoint.main.ApiEndpointServer;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import standin.mgmt.ManagementServer;

/**
 * The management-server stand-in (in this JVM, on port 80 as the README starts it: the shim calls
 * the data service at {@code http://<management host>/api}) and the endpoint started as the README
 * starts it (a child process, the shipped properties plus the stand-in's addresses, a free port, a
 * short idle time and sessions as short as their tokens), shared by the job tests of this JVM. Each
 * test class has its own JVM (Surefire in pom.xml), so no other test holds port 80 meanwhile.
 */
final class StartedEndpoint {

   static final String USER = "administrator@standin.local";
   static final String PASSWORD = "Admin!23";
   static final String SESSION_HEADER = "vmware-api-session-id";
   static final long IDLE_MILLIS = 4000;
   static final ObjectMapper JSON = new ObjectMapper();

   /** Request limits the limit jobs meet: the introspection list twice a minute, requests up to 300000 bytes. */
   static final String LIMITS = String.join("\n",
         "http.request.rate.method.limits=introspection",
         "http.request.rate.introspection.regex=com\\.vmware\\.vapi\\.std\\.introspection\\.service\\.list",
         "http.request.rate.introspection.count=2",
         "http.request.rate.introspection.interval=60",
         "http.request.largeRequest.maxSize=300000");

   private static StartedEndpoint instance;

   final ManagementServer standIn;
   final int port;
   final int jmxPort;
   /** The properties file given last with -Dconfig; a job may change it and reconfigure. */
   final File properties = new File("target/endpoint-jobs.properties");
   private final HttpClient http = HttpClient.newHttpClient();

   static synchronized StartedEndpoint get() throws Exception {
      if (instance == null) {
         instance = new StartedEndpoint();
      }
      return instance;
   }

   private StartedEndpoint() throws Exception {
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      try (ServerSocket socket = new ServerSocket(0)) {
         jmxPort = socket.getLocalPort();
      }
      standIn = new ManagementServer(80, null, "http://localhost:" + port + "/api");
      standIn.start();
      String base = "http://localhost";
      // a path relative to the repository root, as the README gives -Dconfig
      Files.write(properties.toPath(), String.join("\n",
            "http.endpoint.default.port=" + port,
            "vimService.uri=" + base + "/sdk",
            "ls.uri=" + base + "/lookupservice/sdk",
            "sts.uri=" + base + "/sts/STSService",
            "sso.admin.uri=" + base + "/sso-adminserver/sdk",
            "sca.uri=" + base + "/sca/sdk",
            // as on a managed node: the endpoint registers its configuration with the stand-in
            "debug.runLocal=false",
            "session.maxSessionIdleMilliseconds=" + IDLE_MILLIS,
            // a session lasts as long as its token, however short
            "session.minSessionLifespanMilliseconds=1000",
            // every call goes to the request-duration log
            "http.request.duration.warnThreshold=0",
            LIMITS).getBytes(StandardCharsets.UTF_8));
      File log = new File("target/endpoint-jobs.log");
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      final Process process = new ProcessBuilder(java,
            "-Dconfig=002_vapi/src/main/resources/config/endpoint.properties," + properties,
            "-Dcom.sun.management.jmxremote.port=" + jmxPort, "-Dcom.sun.management.jmxremote.authenticate=false",
            "-Dcom.sun.management.jmxremote.ssl=false", "-Djava.rmi.server.hostname=localhost",
            "-cp", System.getProperty("java.class.path"), ApiEndpointServer.class.getName())
            .redirectErrorStream(true).redirectOutput(log).start();
      Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
      long deadline = System.currentTimeMillis() + 120_000;
      while (!new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
            .contains("Application started successfully")) {
         if (!process.isAlive() || System.currentTimeMillis() > deadline) {
            throw new IllegalStateException("The endpoint did not start, see " + log);
         }
         Thread.sleep(200);
      }
   }

   /** One HTTP request; headers are name, value pairs. */
   HttpResponse<String> send(String method, String path, String body, String... headers)
         throws IOException, InterruptedException {
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                  : HttpRequest.BodyPublishers.ofString(body));
      for (int i = 0; i < headers.length; i += 2) {
         request.header(headers[i], headers[i + 1]);
      }
      return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
   }

   /** A REST login with user and password; the session id. */
   String login() throws Exception {
      HttpResponse<String> response = send("POST", "/rest/session", null, "Authorization", basic(USER, PASSWORD));
      return JSON.readTree(response.body()).get("value").asText();
   }

   static String basic(String user, String password) {
      return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
   }

   /** A JSON-RPC call at the path; the "result" (or the JSON-RPC "error") of the answer. */
   JsonNode rpc(String path, String service, String operation, String input, String securityCtx)
         throws Exception {
      String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"invoke\",\"params\":{\"serviceId\":\"" + service
            + "\",\"operationId\":\"" + operation + "\",\"input\":" + input + ",\"ctx\":{\"appCtx\":{},\"securityCtx\":"
            + securityCtx + "}}}";
      return rpc(path, body.getBytes(StandardCharsets.UTF_8));
   }

   JsonNode rpc(String path, byte[] request) throws Exception {
      HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofByteArray(request)).build(), HttpResponse.BodyHandlers.ofString());
      JsonNode answer = JSON.readTree(response.body());
      return answer.has("error") ? answer : answer.get("result");
   }

   static String sessionCtx(String sessionId) {
      return "{\"authn_scheme_id\":\"com.vmware.vapi.std.security.session_id\",\"sessionId\":{\"secret\":\""
            + sessionId + "\"}}";
   }

   /** The stand-in STS client, for a holder-of-key token when a key is given. */
   SecurityTokenService sts(SecurityTokenServiceConfig.HolderOfKeyConfig holderOfKey) throws Exception {
      return DefaultSecurityTokenServiceFactory.getSecurityTokenService(new SecurityTokenServiceConfig(
            new SecurityTokenServiceConfig.ConnectionConfig(
                  new URL("http://localhost/sts/STSService"), null, null),
            null, null, holderOfKey));
   }
}
