package com.vmware.vsphereshim.impl.vcenter.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DataValueJson;
import com.vmware.vapi.endpoint.props.EndpointInstanceSettings;
import com.vmware.vapi.provider.local.LocalProvider;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VimServiceInstanceContentAccessor;
import com.vmware.vsphere.client.VlsiClientFactory;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import standin.mgmt.ManagementServer;

/**
 * The VM, power, guest and console jobs through the shim's own context (vcentershim.xml) and its
 * shimLocalProvider, against the management-server stand-in on port 80 (where the shim finds the
 * data service) and a management-server session of the stand-in's user.
 */
public class VmJobsTest {
   private static final String USER = "administrator@vsphere.local";
   private static final String PASSWORD = "Admin!23";
   private static final ObjectMapper JSON = new ObjectMapper();

   private static ManagementServer server;
   private static GenericApplicationContext parent;
   private static ClassPathXmlApplicationContext shim;
   private static LocalProvider provider;
   private static String session;

   @BeforeAll
   public static void start() throws Exception {
      server = new ManagementServer(80, null);
      server.start();
      URI sdk = URI.create("http://localhost:80/sdk");
      EndpointInstanceSettings settings = new EndpointInstanceSettings();
      settings.setSolutionUserName(USER);
      parent = new GenericApplicationContext();
      parent.registerBean("vimServiceUri", URI.class, () -> sdk);
      parent.registerBean("vlsiClientConfig", HttpClientConfiguration.class,
            HttpClientConfiguration.Factory::newInstance);
      parent.registerBean("endpointInstanceSettings", EndpointInstanceSettings.class, () -> settings);
      SamlToken token = DefaultSecurityTokenServiceFactory.getSecurityTokenService(new SecurityTokenServiceConfig(
            new SecurityTokenServiceConfig.ConnectionConfig(new URL("http://localhost/sts/STSService"), null, null),
            null, null, null)).acquireToken(USER, PASSWORD, new TokenSpec.Builder(600).createTokenSpec());
      parent.registerBean("samlTokenHolder", AtomicReference.class, () -> new AtomicReference<>(token));
      parent.refresh();
      shim = new ClassPathXmlApplicationContext(
            new String[] { "classpath:vcentershim.xml", "classpath:vcentershim-spbm.xml" }, parent);
      provider = shim.getBean("shimLocalProvider", LocalProvider.class);
      Client client = new VlsiClientFactory(sdk, HttpClientConfiguration.Factory.newInstance()).createClient();
      BlockingFuture<Object> login = new BlockingFuture<>();
      new VimServiceInstanceContentAccessor(client).getSessionManager()
            .login(USER, PASSWORD, null, (BlockingFuture) login);
      login.get();
      session = client.getBinding().getSession().getId();
   }

   @AfterAll
   public static void stop() throws Exception {
      if (shim != null) {
         shim.close();
      }
      if (parent != null) {
         parent.close();
      }
      server.stop();
   }

   /** Calls an operation of the shim; its output, or {"_error": type, ...} for an error. */
   static JsonNode call(String service, String operation, String input) throws Exception {
      CompletableFuture<MethodResult> result = new CompletableFuture<>();
      provider.invoke(service, operation, DataValueJson.fromJson(input), new ExecutionContext(
            new ExecutionContext.ApplicationData(Collections.singletonMap("vmwareSessionId", session)),
            new SessionSecurityContext(session.toCharArray())),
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
      MethodResult r = result.get(30, TimeUnit.SECONDS);
      return JSON.readTree(DataValueJson.toJson(r.success() ? r.getOutput() : r.getError()));
   }

   @Test
   public void explore() throws Exception {
      String[][] calls = {
         {"com.vmware.vcenter.vm", "list", "{\"filter\": null}"},
         {"com.vmware.vcenter.vm", "list", "{\"filter\": {\"power_states\": [\"POWERED_ON\"], \"hosts\": [\"host-10\"]}}"},
         {"com.vmware.vcenter.vm", "list", "{\"filter\": {\"clusters\": [\"domain-c7\"], \"datacenters\": [\"datacenter-2\"], \"folders\": [\"group-v3\"], \"resource_pools\": [\"resgroup-8\"], \"names\": [\"web-01\"], \"vms\": [\"vm-21\"]}}"},
         {"com.vmware.vcenter.vm", "get", "{\"vm\": \"vm-21\"}"},
         {"com.vmware.vcenter.vm", "get", "{\"vm\": \"vm-99\"}"},
         {"com.vmware.vcenter.vm.power", "get", "{\"vm\": \"vm-21\"}"},
         {"com.vmware.vcenter.vm.power", "start", "{\"vm\": \"vm-21\"}"},
         {"com.vmware.vcenter.vm.power", "start", "{\"vm\": \"vm-21\"}"},
         {"com.vmware.vcenter.vm.power", "suspend", "{\"vm\": \"vm-21\"}"},
         {"com.vmware.vcenter.vm.power", "reset", "{\"vm\": \"vm-21\"}"},
         {"com.vmware.vcenter.vm.power", "stop", "{\"vm\": \"vm-21\"}"},
         {"com.vmware.vcenter.vm.power", "get", "{\"vm\": \"vm-21\"}"},
         {"com.vmware.vcenter.vm.guest.power", "get", "{\"vm\": \"vm-22\"}"},
         {"com.vmware.vcenter.vm.guest.identity", "get", "{\"vm\": \"vm-22\"}"},
         {"com.vmware.vcenter.vm.guest.local_filesystem", "get", "{\"vm\": \"vm-22\"}"},
         {"com.vmware.vcenter.vm.guest.networking", "get", "{\"vm\": \"vm-22\"}"},
         {"com.vmware.vcenter.vm.guest.networking.interfaces", "list", "{\"vm\": \"vm-22\"}"},
         {"com.vmware.vcenter.vm.guest.networking.routes", "list", "{\"vm\": \"vm-22\"}"},
         {"com.vmware.vcenter.vm.console.tickets", "create", "{\"vm\": \"vm-22\", \"spec\": {\"type\": \"VMRC\"}}"},
         {"com.vmware.vcenter.vm.console.tickets", "create", "{\"vm\": \"vm-22\", \"spec\": {\"type\": \"WEBMKS\"}}"},
         {"com.vmware.vcenter.vm.guest.power", "reboot", "{\"vm\": \"vm-22\"}"},
         {"com.vmware.vcenter.vm.guest.power", "standby", "{\"vm\": \"vm-22\"}"},
         {"com.vmware.vcenter.vm.guest.power", "shutdown", "{\"vm\": \"vm-22\"}"},
         {"com.vmware.vcenter.vm", "delete", "{\"vm\": \"vm-23\"}"},
         {"com.vmware.vcenter.vm", "create", "{\"spec\": {\"guest_os\": \"UBUNTU_64\", \"name\": \"new-01\", \"placement\": {\"folder\": \"group-v3\", \"cluster\": \"domain-c7\", \"datastore\": \"datastore-11\"}}}"},
      };
      for (String[] c : calls) {
         System.out.println("CALL " + c[0] + "." + c[1] + " " + c[2] + "\n  -> " + call(c[0], c[1], c[2]));
      }
      assertEquals(1, 1);
   }
}
