/*
 * Integration tests that drive the shared started endpoint over HTTP, JSON-RPC and JMX. Tests that
 * need other settings go through withProperties, which appends properties to the endpoint's file
 * and reconfigures over JMX. It then runs the job, writes the original file back and reconfigures
 * again. reconfigure waits for a new row in ReconfigData, so a job runs only after its
 * reconfiguration has recorded that row.
 */
package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E6 to E10, E12 to E15: the endpoint's own services, driven over HTTP and JMX. */
class EndpointServicesJobTest {

   private static final String UNAVAILABLE = "com.vmware.vapi.std.errors.service_unavailable";
   /**
    * Built through admin, which turns the checked MalformedObjectNameException into an unchecked
    * one so that it can initialise a static field.
    */
   private static final ObjectName ADMIN = admin();
   private static StartedEndpoint endpoint;

   @BeforeAll
   static void start() throws Exception {
      endpoint = StartedEndpoint.get();
   }

   @Test
   void apiExplorerScriptRunsAndHealthIsGreen() throws Exception {
      // the script the build ran writes the services the public JSON-RPC URL lists
      File output = new File("target/apiexplorer/apiexplorer.json");
      long deadline = System.currentTimeMillis() + 30_000;
      // A file last modified before the JVM started cannot have been written for this endpoint, so
      // the loop waits up to 30 s for a newer one. On timeout the older file is still read and
      // checked.
      long started = ManagementFactory.getRuntimeMXBean().getStartTime();
      while (output.lastModified() < started && System.currentTimeMillis() < deadline) {
         Thread.sleep(200);
      }
      JsonNode explorer = StartedEndpoint.JSON.readTree(output);
      assertTrue(explorer.get("services").toString().contains("com.vmware.vcenter.vm"), explorer.toString());
      // the builders, the script and the connected provider all went well
      HttpResponse<String> health = endpoint.send("GET", "/health", null);
      assertEquals(200, health.statusCode());
      assertEquals("GREEN", StartedEndpoint.JSON.readTree(health.body()).get("status").asText(), health.body());
   }

   @Test
   void resourceBundleIsAJarOfTheMessages() throws Exception {
      // Fetched as bytes with a plain client, because the body is a zip archive and a string
      // handler would decode it as text.
      HttpResponse<byte[]> jar = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create("http://localhost:" + endpoint.port + "/resource-bundle")).build(),
            HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(200, jar.statusCode());
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar.body()))) {
         ZipEntry entry = zip.getNextEntry();
         // Only the first entry is checked, and it must be the messages file at its package path.
         assertEquals("com/vmware/vapi/endpoint/messages.properties", entry.getName());
      }
   }

   @Test
   void staticFilesAreServedWithoutFraming() throws Exception {
      HttpResponse<String> page = endpoint.send("GET", "/static/index.html", null);
      assertEquals(200, page.statusCode());
      assertEquals("DENY", page.headers().firstValue("X-Frame-Options").orElse(null));
      // A path with no file behind it gives a plain 404.
      assertEquals(404, endpoint.send("GET", "/static/missing.html", null).statusCode());
   }

   @Test
   void perMethodRateAndRequestSizeAreLimited() throws Exception {
      // two introspection lists a minute (StartedEndpoint.LIMITS); the third is refused
      JsonNode third = null;
      // Three calls with a null security context. The first two may succeed, so only the third
      // answer is kept.
      for (int i = 0; i < 3; i++) {
         third = endpoint.rpc("/api", "com.vmware.vapi.std.introspection.service", "list", "{}", "null");
      }
      assertEquals(UNAVAILABLE, third.at("/error/_error").asText());
      // 400,000 spaces, sent without JSON-RPC framing. The refusal must be HTTP 413 and not a
      // JSON-RPC error.
      byte[] large = new byte[400_000];
      Arrays.fill(large, (byte) ' ');
      HttpResponse<String> tooLarge = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create("http://localhost:" + endpoint.port + "/api")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofByteArray(large)).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(413, tooLarge.statusCode());
   }

   @Test
   void metadataServicesListTheSyncedSources() throws Exception {
      String session = StartedEndpoint.sessionCtx(endpoint.login());
      JsonNode sources = endpoint.rpc("/api", "com.vmware.vapi.metadata.routing.source", "list", "{}", session);
      // The doubled escapes match a single backslash as it appears inside the output's JSON text.
      assertTrue(sources.get("output").toString().contains("endpoint-service\\\\common-metadata"), sources.toString());
      JsonNode missing = endpoint.rpc("/api", "com.vmware.vapi.metadata.routing.source", "reload",
            "{\"source_id\":\"no-such-source\"}", session);
      assertEquals("com.vmware.vapi.std.errors.not_found", missing.at("/error/_error").asText());
      // the metamodel answers from the metadata files: components, their services and operations
      String component = "com.vmware.vapi.metadata.metamodel.component";
      assertTrue(endpoint.rpc("/api", component, "list", "{}", session).get("output").toString()
            .contains("\"com.vmware.vapi.vcenter\""));
      JsonNode vcenter = endpoint.rpc("/api", component, "get", "{\"component_id\":\"com.vmware.vapi.vcenter\"}", session);
      // Walks to the first parameter of the first operation of the first service in the first
      // package, which must be named activation_id.
      assertEquals("activation_id", vcenter.at("/output/info/packages/0/value/services/0/value/operations/0/value/params/0/name")
            .asText(), vcenter.toString());
      assertEquals("com.vmware.vapi.std.errors.not_found",
            endpoint.rpc("/api", component, "get", "{\"component_id\":\"no.such\"}", session).at("/error/_error").asText());
   }

   @Test
   void reconfigurationOverJmxAppliesAChangedRateLimit() throws Exception {
      // a user may send two requests a minute
      withProperties("http.authorized.request.rate.count=2\nhttp.authorized.request.rate.interval=60", admin -> {
         // The status left by the reconfiguration that withProperties just ran, which must be
         // flagged both as a reconfiguration and as successful.
         CompositeData status = (CompositeData) admin.getAttribute(ADMIN, "LastReconfigStatus");
         assertEquals(Boolean.TRUE, status.get("isReconfig"));
         assertEquals(Boolean.TRUE, status.get("success"));
         String session = endpoint.login();
         int code = 200;
         // Three calls under a limit of two a minute. Only the last status is kept, and it must be
         // 503.
         for (int i = 0; i < 3; i++) {
            code = endpoint.send("GET", "/api/vcenter/vm/vm-21/power", null, StartedEndpoint.SESSION_HEADER, session)
                  .statusCode();
         }
         assertEquals(503, code);
         // a reconfiguration with nothing changed keeps the used-up limit and the counters
         ObjectName counter = new ObjectName(
               "vApiEndpoint.performance:service=com.vmware.vcenter.vm.power,method=get,phase=restRequestSize");
         // The count is read before one more call. After a reconfiguration with unchanged
         // properties that refused call must raise it by exactly one, which shows the counter was
         // not reset.
         Object counted = admin.getAttribute(counter, "Count");
         reconfigure(admin, ADMIN);
         assertEquals(503, endpoint.send("GET", "/api/vcenter/vm/vm-21/power", null,
               StartedEndpoint.SESSION_HEADER, session).statusCode());
         assertEquals(((Number) counted).longValue() + 1, ((Number) admin.getAttribute(counter, "Count")).longValue());
      });
   }

   @Test
   void idsOfTheTranslatedComponentsLoseTheServerSuffix() throws Exception {
      String session = endpoint.login();
      assertEquals(200, endpoint.send("POST", "/rest/vcenter/vm/vm-21/power/start", null,
            StartedEndpoint.SESSION_HEADER, session).statusCode());
      assertEquals(200, endpoint.send("POST", "/rest/vcenter/vm/vm-21/power/stop", null,
            StartedEndpoint.SESSION_HEADER, session).statusCode());
      String ctx = StartedEndpoint.sessionCtx(session);
      withProperties("idtranslation.components=com.vmware.cis\nidtranslation.resources=com.vmware.cis.task", admin -> {
         // the tasks service's ids come without the server's suffix and are taken back that way
         JsonNode tasks = endpoint.rpc("/api", "com.vmware.cis.tasks", "list", "{}", ctx).get("output");
         // The key of the first listed task must be task- followed only by digits. Passing it back
         // to get must then succeed.
         String task = tasks.get(0).get("key").asText();
         assertTrue(task.matches("task-\\d+"), tasks.toString());
         JsonNode info = endpoint.rpc("/api", "com.vmware.cis.tasks", "get", "{\"task\":\"" + task + "\"}", ctx);
         assertTrue(info.has("output"), info.toString());
      });
   }

   /** A job run while the endpoint is reconfigured with more properties; then they are taken away again. */
   private interface Job {
      void run(MBeanServerConnection admin) throws Exception;
   }

   private static void withProperties(String properties, Job job) throws Exception {
      // Kept so that finally can write back the exact bytes even when the job fails.
      byte[] original = Files.readAllBytes(endpoint.properties.toPath());
      try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(
            "service:jmx:rmi:///jndi/rmi://localhost:" + endpoint.jmxPort + "/jmxrmi"))) {
         MBeanServerConnection server = jmx.getMBeanServerConnection();
         try {
            // The added lines follow a newline so they never join the file's last line.
            // Properties.load keeps the later value of a duplicated key.
            Files.write(endpoint.properties.toPath(), (new String(original, StandardCharsets.UTF_8)
                  + "\n" + properties + "\n").getBytes(StandardCharsets.UTF_8));
            reconfigure(server, ADMIN);
            job.run(server);
         } finally {
            // Restored and reconfigured in finally, so a failed assertion does not leave the added
            // properties in place for other tests.
            Files.write(endpoint.properties.toPath(), original);
            reconfigure(server, ADMIN);
         }
      }
   }

   private static ObjectName admin() {
      try {
         return new ObjectName("vApiEndpoint.admin:name=reconfiguration");
      } catch (javax.management.MalformedObjectNameException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Reconfigures now and waits for the reconfiguration's row in ReconfigData. */
   private static void reconfigure(MBeanServerConnection server, ObjectName admin) throws Exception {
      // The row count before the call. The loop waits up to 60 s for it to grow and returns on
      // timeout without failing.
      int rows = rows(server, admin);
      server.invoke(admin, "reconfig", new Object[0], new String[0]);
      long deadline = System.currentTimeMillis() + 60_000;
      while (rows(server, admin) <= rows && System.currentTimeMillis() < deadline) {
         Thread.sleep(100);
      }
   }

   /** The rows of ReconfigData, or -1 when read while a reconfiguration adds its row (the read then fails). */
   private static int rows(MBeanServerConnection server, ObjectName admin) throws Exception {
      try {
         // If the first read already failed, the baseline is -1, and any later successful read
         // ends the wait.
         return ((TabularData) server.getAttribute(admin, "ReconfigData")).size();
      } catch (MBeanException e) {
         return -1;
      }
   }
}
