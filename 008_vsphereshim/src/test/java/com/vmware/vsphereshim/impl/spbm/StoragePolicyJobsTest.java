package com.vmware.vsphereshim.impl.spbm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DataValueJson;
import com.vmware.vapi.endpoint.props.EndpointInstanceSettings;
import com.vmware.vapi.provider.local.LocalProvider;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.security.UserPassSecurityContext;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import standin.mgmt.ManagementServer;

/**
 * The storage-policy jobs P1-P6 through the shim's joined providers (its Spring context and
 * {@code shimLocalProvider}, values in the JSON form), after a shim login, against the
 * management-server stand-in and its shipped inventory. The jobs run in their order, P5's
 * assignments after P3 reads the shipped ones.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class StoragePolicyJobsTest {
   private static final String USER = "administrator@vsphere.local";
   private static final String PASSWORD = "Admin!23";
   private static final String DEFAULT = "aa6d5a82-1c88-45da-85d3-3d74b91a5bad";
   private static final String GOLD = "c4e5f6a7-2b3c-4d5e-8f90-1a2b3c4d5e6f";
   private static final String BRONZE = "0f3b9e2d-7c41-4a5e-b6d8-2e9f1a4c7b30";
   private static final ObjectMapper JSON = new ObjectMapper();

   private static Shim shim;

   /** A stand-in, the shim's context joined to it and a shim session. */
   private static final class Shim implements AutoCloseable {
      final ManagementServer server;
      final ClassPathXmlApplicationContext context;
      final LocalProvider provider;
      final String session;

      Shim(String inventory) throws Exception {
         server = new ManagementServer(0, inventory);
         server.start();
         String base = "http://localhost:" + server.getPort();
         EndpointInstanceSettings settings = new EndpointInstanceSettings();
         settings.setSolutionUserName(USER);
         AtomicReference<Object> token = new AtomicReference<>(DefaultSecurityTokenServiceFactory
               .getSecurityTokenService(new SecurityTokenServiceConfig(new SecurityTokenServiceConfig.ConnectionConfig(
                     new URL(base + "/sts/STSService"), null, null), null, null, null))
               .acquireToken(USER, PASSWORD, new TokenSpec.Builder(600).createTokenSpec()));
         GenericApplicationContext parent = new GenericApplicationContext();
         parent.registerBean("vimServiceUri", URI.class, () -> URI.create(base + "/sdk"));
         parent.registerBean("vlsiClientConfig", HttpClientConfiguration.class,
               HttpClientConfiguration.Factory::newInstance);
         parent.registerBean("endpointInstanceSettings", EndpointInstanceSettings.class, () -> settings);
         parent.registerBean("samlTokenHolder", AtomicReference.class, () -> token);
         parent.refresh();
         context = new ClassPathXmlApplicationContext(new String[] { "vcentershim.xml", "vcentershim-spbm.xml" },
               parent);
         provider = context.getBean("shimLocalProvider", LocalProvider.class);
         session = call(new UserPassSecurityContext(USER, PASSWORD.toCharArray()), "com.vmware.cis.session",
               "create", "{}").asText();
      }

      JsonNode call(String service, String operation, String input) throws Exception {
         return call(new SessionSecurityContext(session.toCharArray()), service, operation, input);
      }

      JsonNode call(ExecutionContext.SecurityContext security, String service, String operation, String input)
            throws Exception {
         CompletableFuture<MethodResult> result = new CompletableFuture<>();
         provider.invoke(service, operation, DataValueJson.fromJson(input.replace('\'', '"')),
               new ExecutionContext(new ExecutionContext.ApplicationData(), security),
               new AsyncHandle<MethodResult>() {
                  @Override
                  public void updateProgress(DataValue progress) {
                  }

                  @Override
                  public void setResult(MethodResult r) {
                     result.complete(r);
                  }

                  @Override
                  public void setError(RuntimeException error) {
                     result.completeExceptionally(error);
                  }
               });
         MethodResult r = result.get(20, TimeUnit.SECONDS);
         return DataValueJson.toTree(r.success() ? r.getOutput() : r.getError());
      }

      @Override
      public void close() throws Exception {
         context.close();
         server.stop();
      }
   }

   @BeforeAll
   public static void start() throws Exception {
      shim = new Shim(null);
   }

   @AfterAll
   public static void stop() throws Exception {
      shim.close();
   }

   private static List<String> values(JsonNode node, String field) {
      List<String> values = new ArrayList<>();
      node.forEach(n -> values.add(n.path(field).asText()));
      return values;
   }

   private static String error(JsonNode result) {
      return result.path("_error").asText() + " " + result.path("messages").path(0).path("id").asText();
   }

   @Test
   public void p1PoliciesListedFilteredAndCheckedAgainstDatastores() throws Exception {
      String service = "com.vmware.vcenter.storage.policies";
      assertEquals(List.of("Datastore Default", "Gold", "Bronze"),
            values(shim.call(service, "list", "{'filter': null}"), "name"));
      assertEquals(List.of(GOLD), values(shim.call(service, "list",
            "{'filter': {'policies': ['" + GOLD + "', 'no-such-policy']}}"), "policy"));
      assertEquals(List.of("datastore-11"), values(shim.call(service, "check_compatibility",
            "{'policy': '" + GOLD + "', 'datastores': ['datastore-11', 'datastore-12']}")
            .path("compatible_datastores"), "datastore"));
      assertEquals("com.vmware.vapi.std.errors.not_found com.vmware.api.vcenter.storage.policy.not_found",
            error(shim.call(service, "check_compatibility", "{'policy': 'nope', 'datastores': ['datastore-11']}")));
   }

   @Test
   public void p2DatastoreDefaultPolicy() throws Exception {
      String service = "com.vmware.vcenter.datastore.default_policy";
      assertEquals(DEFAULT, shim.call(service, "get", "{'datastore': 'datastore-12'}").asText());
      assertEquals("com.vmware.vapi.std.errors.not_found com.vmware.api.vcenter.datastore_not_valid",
            error(shim.call(service, "get", "{'datastore': 'datastore-99'}")));
   }

   @Test
   public void p3VmsAndDisksOfPolicy() throws Exception {
      String service = "com.vmware.vcenter.storage.policies.vm";
      JsonNode gold = shim.call(service, "list", "{'policy': '" + GOLD + "'}");
      List<String> vms = values(gold, "key");
      assertEquals(List.of("vm-21", "vm-23"), vms.stream().sorted().collect(Collectors.toList()));
      assertEquals("{\"_name\":\"com.vmware.vcenter.storage.policies.vm.info\",\"vm_home\":true,\"disks\":[\"2000\"]}",
            gold.path(vms.indexOf("vm-21")).path("value").toString());
      assertEquals(0, shim.call(service, "list", "{'policy': '" + BRONZE + "'}").size());
      assertEquals("com.vmware.vapi.std.errors.not_found com.vmware.api.vcenter.storage.policy.not_found",
            error(shim.call(service, "list", "{'policy': 'nope'}")));
   }

   @Test
   public void p4VmsByComplianceStatusWithTheVmFilter() throws Exception {
      shim.call("com.vmware.vcenter.vm.storage.policy.compliance", "check", "{'vm': 'vm-21', 'check_spec': null}");
      assertEquals(List.of("vm-21"), values(shim.call("com.vmware.vcenter.storage.policies.compliance.vm", "list",
            "{'filter': {'status': ['COMPLIANT', 'NON_COMPLIANT'], 'vms': ['vm-21', 'vm-22']}}"), "key"));
      assertEquals(0, shim.call("com.vmware.vcenter.storage.policies.compliance.vm", "list",
            "{'filter': {'status': ['COMPLIANT'], 'vms': ['vm-23']}}").size());
      JsonNode summary = shim.call("com.vmware.vcenter.storage.policies.compliance", "list",
            "{'filter': {'status': ['COMPLIANT']}}");
      assertEquals(List.of("vm-21"), values(summary, "vm"));
      assertEquals("COMPLIANT", summary.path(0).path("disks").path(0).path("value").asText());
   }

   @Test
   public void p5VmPolicyGetAndUpdate() throws Exception {
      String service = "com.vmware.vcenter.vm.storage.policy";
      assertEquals("{\"_name\":\"com.vmware.vcenter.vm.storage.policy.info\",\"vm_home\":null,\"disks\":[]}",
            shim.call(service, "get", "{'vm': 'vm-22'}").toString());
      shim.call(service, "update", "{'vm': 'vm-22', 'spec': {'vm_home': {'type': 'USE_SPECIFIED_POLICY', 'policy': '"
            + BRONZE + "'}, 'disks': [{'key': '2000', 'value': {'type': 'USE_SPECIFIED_POLICY', 'policy': '" + GOLD
            + "'}}]}}");
      JsonNode info = shim.call(service, "get", "{'vm': 'vm-22'}");
      assertEquals(BRONZE, info.path("vm_home").asText());
      assertEquals(GOLD, info.path("disks").path(0).path("value").asText());
      assertEquals("com.vmware.vapi.std.errors.invalid_argument com.vmware.api.vcenter.vm.storage.policy_not_found",
            error(shim.call(service, "update",
                  "{'vm': 'vm-22', 'spec': {'vm_home': {'type': 'USE_SPECIFIED_POLICY', 'policy': 'nope'}}}")));
      assertEquals(BRONZE, shim.call(service, "get", "{'vm': 'vm-22'}").path("vm_home").asText());
      shim.call(service, "update", "{'vm': 'vm-22', 'spec': {'vm_home': {'type': 'USE_DEFAULT_POLICY'}}}");
      assertEquals(DEFAULT, shim.call(service, "get", "{'vm': 'vm-22'}").path("vm_home").asText());
   }

   @Test
   public void p6VmComplianceGetAndCheck() throws Exception {
      String service = "com.vmware.vcenter.vm.storage.policy.compliance";
      assertEquals("UNKNOWN_COMPLIANCE", shim.call(service, "get", "{'vm': 'vm-23'}").path("overall_compliance").asText());
      JsonNode home = shim.call(service, "check", "{'vm': 'vm-23', 'check_spec': {'vm_home': true, 'disks': []}}");
      assertEquals("NON_COMPLIANT", home.path("vm_home").path("status").asText());
      assertEquals("UNKNOWN_COMPLIANCE", home.path("disks").path(0).path("value").path("status").asText());
      JsonNode all = shim.call(service, "check", "{'vm': 'vm-23', 'check_spec': null}");
      assertEquals("COMPLIANT", all.path("disks").path(0).path("value").path("status").asText());
      assertEquals("NON_COMPLIANT", shim.call(service, "get", "{'vm': 'vm-23'}").path("overall_compliance").asText());
      assertEquals("com.vmware.vapi.std.errors.not_found",
            shim.call(service, "get", "{'vm': 'vm-99'}").path("_error").asText());
   }

   /** A server with more requirement policies than a list may return and no replication manager. */
   @Test
   public void tooManyPoliciesAndNoReplicationManager() throws Exception {
      ObjectNode inventory = (ObjectNode) JSON.readTree(ManagementServer.class.getResource("/standin/mgmt/inventory.json"));
      for (JsonNode o : inventory.path("objects")) {
         if (o.path("api").asText().equals("pbm") && o.path("type").asText().equals("ServiceInstance")) {
            ((ObjectNode) o.path("props").path("content")).remove("replicationManager");
         }
         if (o.path("api").asText().equals("pbm") && o.path("type").asText().equals("ProfileManager")) {
            ArrayNode profiles = (ArrayNode) o.path("props").path("profiles");
            for (int i = profiles.size(); i <= 1024; i++) {
               profiles.addObject().put("_type", "pbm.profile.Profile").put("name", "p" + i)
                     .putObject("profileId").put("uniqueId", "p" + i);
            }
         }
      }
      File file = File.createTempFile("inventory", ".json");
      file.deleteOnExit();
      JSON.writeValue(file, inventory);
      try (Shim other = new Shim(file.getPath())) {
         assertEquals("com.vmware.vapi.std.errors.unable_to_allocate_resource",
               other.call("com.vmware.vcenter.storage.policies", "list", "{'filter': null}").path("_error").asText());
         assertEquals("com.vmware.vapi.std.errors.unsupported", other.call(
               "com.vmware.vcenter.storage.policies.compliance", "list", "{'filter': {'status': ['COMPLIANT']}}")
               .path("_error").asText());
      }
   }
}
