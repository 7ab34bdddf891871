package com.vmware.vsphereshim.impl.spbm;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

import java.net.URI;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import standin.mgmt.ManagementServer;

/** The storage-policy jobs through the shim's joined providers, against the management-server stand-in. */
public class StoragePolicyJobsTest {
   private static final String USER = "administrator@vsphere.local";
   private static final String PASSWORD = "Admin!23";
   private static final String GOLD = "c4e5f6a7-2b3c-4d5e-8f90-1a2b3c4d5e6f";
   private static final String DEFAULT = "aa6d5a82-1c88-45da-85d3-3d74b91a5bad";
   private static final String BRONZE = "0f3b9e2d-7c41-4a5e-b6d8-2e9f1a4c7b30";

   private static ManagementServer server;
   private static ClassPathXmlApplicationContext shim;
   private static LocalProvider provider;
   private static String session;

   @BeforeAll
   public static void start() throws Exception {
      server = new ManagementServer(0, null);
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
      shim = new ClassPathXmlApplicationContext(new String[] { "vcentershim.xml", "vcentershim-spbm.xml" }, parent);
      provider = shim.getBean("shimLocalProvider", LocalProvider.class);
      session = call(new UserPassSecurityContext(USER, PASSWORD.toCharArray()), "com.vmware.cis.session",
            "create", "{}").replace("\"", "");
   }

   @AfterAll
   public static void stop() throws Exception {
      shim.close();
      server.stop();
   }

   private static String call(String service, String operation, String input) throws Exception {
      return call(new SessionSecurityContext(session.toCharArray()), service, operation, input);
   }

   private static String call(ExecutionContext.SecurityContext security, String service, String operation,
         String input) throws Exception {
      CompletableFuture<MethodResult> result = new CompletableFuture<>();
      provider.invoke(service, operation, DataValueJson.fromJson(input),
            new ExecutionContext(new ExecutionContext.ApplicationData(), security), new AsyncHandle<MethodResult>() {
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
      return DataValueJson.toJson(r.success() ? r.getOutput() : r.getError());
   }

   @Test
   public void policiesListAndCompatibility() throws Exception {
      System.out.println(call("com.vmware.vcenter.storage.policies", "list", "{\"filter\": null}"));
      System.out.println(call("com.vmware.vcenter.storage.policies", "list",
            "{\"filter\": {\"policies\": [\"" + GOLD + "\"]}}"));
      System.out.println(call("com.vmware.vcenter.storage.policies", "check_compatibility",
            "{\"policy\": \"" + GOLD + "\", \"datastores\": [\"datastore-11\", \"datastore-12\"]}"));
      System.out.println(call("com.vmware.vcenter.storage.policies", "check_compatibility",
            "{\"policy\": \"nope\", \"datastores\": [\"datastore-11\"]}"));
   }

   @Test
   public void datastoreDefaultPolicy() throws Exception {
      System.out.println(call("com.vmware.vcenter.datastore.default_policy", "get", "{\"datastore\": \"datastore-12\"}"));
      System.out.println(call("com.vmware.vcenter.datastore.default_policy", "get", "{\"datastore\": \"datastore-99\"}"));
   }

   @Test
   public void vmsOfPolicy() throws Exception {
      System.out.println(call("com.vmware.vcenter.storage.policies.vm", "list", "{\"policy\": \"" + GOLD + "\"}"));
      System.out.println(call("com.vmware.vcenter.storage.policies.vm", "list", "{\"policy\": \"" + BRONZE + "\"}"));
      System.out.println(call("com.vmware.vcenter.storage.policies.vm", "list", "{\"policy\": \"nope\"}"));
   }

   @Test
   public void vmPolicyAndCompliance() throws Exception {
      System.out.println(call("com.vmware.vcenter.vm.storage.policy", "get", "{\"vm\": \"vm-21\"}"));
      System.out.println(call("com.vmware.vcenter.vm.storage.policy.compliance", "get", "{\"vm\": \"vm-21\"}"));
      System.out.println(call("com.vmware.vcenter.vm.storage.policy.compliance", "check", "{\"vm\": \"vm-21\", \"check_spec\": null}"));
      System.out.println(call("com.vmware.vcenter.vm.storage.policy.compliance", "check", "{\"vm\": \"vm-21\", \"check_spec\": {\"vm_home\": true, \"disks\": [\"2000\"]}}"));
      System.out.println(call("com.vmware.vcenter.storage.policies.compliance.vm", "list", "{\"filter\": {\"status\": [\"COMPLIANT\", \"UNKNOWN_COMPLIANCE\"]}}"));
      System.out.println(call("com.vmware.vcenter.storage.policies.compliance", "list", "{\"filter\": {\"status\": [\"COMPLIANT\"]}}"));
      System.out.println(call("com.vmware.vcenter.vm.storage.policy", "update", "{\"vm\": \"vm-22\", \"spec\": {\"vm_home\": {\"type\": \"USE_SPECIFIED_POLICY\", \"policy\": \"" + BRONZE + "\"}, \"disks\": [{\"key\": \"2000\", \"value\": {\"type\": \"USE_SPECIFIED_POLICY\", \"policy\": \"" + GOLD + "\"}}]}}"));
      System.out.println(call("com.vmware.vcenter.vm.storage.policy", "get", "{\"vm\": \"vm-22\"}"));
      System.out.println(call("com.vmware.vcenter.vm.storage.policy.compliance", "check", "{\"vm\": \"vm-22\", \"check_spec\": null}"));
      System.out.println(call("com.vmware.vcenter.vm.storage.policy", "update", "{\"vm\": \"vm-22\", \"spec\": {\"vm_home\": {\"type\": \"USE_SPECIFIED_POLICY\", \"policy\": \"nope\"}}}"));
      System.out.println(call("com.vmware.vcenter.vm.storage.policy", "get", "{\"vm\": \"vm-99\"}"));
   }
}
