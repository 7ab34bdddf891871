/*
 * Starts a ManagementServer on port 80 with a given inventory, builds the shim's Spring contexts
 * on a parent that holds the beans the endpoint would supply, logs in for a session id, and lets
 * tests invoke vAPI operations through the shimLocalProvider bean. The order matters: the server
 * runs first, the contexts need a token from its STS, and login needs the server too; close tears
 * everything down in reverse. Each call is asynchronous and is awaited for up to 30 seconds, and
 * its output or error comes back as Jackson JSON.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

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

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import standin.mgmt.ManagementServer;

/**
 * The management-server stand-in on port 80 (the shim finds the data service at
 * {@code http://<management host>/api}) and the shim's own context (vcentershim.xml) with the beans
 * the endpoint gives it; calls go through shimLocalProvider under a management-server session,
 * which is also the session the data service is called with.
 */
public final class VmJobsFixture implements AutoCloseable {
   private static final String USER = "administrator@standin.local";
   private static final String PASSWORD = "Admin!23";
   /**
    * Shared by all instances to parse the JSON that call returns.
    */
   private static final ObjectMapper JSON = new ObjectMapper();

   private final ManagementServer server;
   /**
    * Created with the fixture so start can register singletons into it before refreshing it.
    */
   private final GenericApplicationContext parent = new GenericApplicationContext();
   private final ClassPathXmlApplicationContext shim;
   private final LocalProvider provider;
   private final String session;

   /** @param inventoryFile the stand-in's inventory, or null for the shipped one */
   public VmJobsFixture(String inventoryFile) throws Exception {
      server = new ManagementServer(80, inventoryFile);
      server.start();
      // If context start or login fails, the server already started is stopped before rethrowing,
      // since no caller can close a fixture whose constructor threw.
      try {
         shim = start();
         session = login();
      } catch (Exception e) {
         server.stop();
         throw e;
      }
      // Fetched only once login has succeeded; this provider carries every call.
      provider = shim.getBean("shimLocalProvider", LocalProvider.class);
   }

   private ClassPathXmlApplicationContext start() throws Exception {
      URI sdk = URI.create("http://localhost/sdk");
      // Acquires a SAML token from the server's STS endpoint with the fixture's credentials; the
      // shim gets it through the samlTokenHolder bean.
      SamlToken token = DefaultSecurityTokenServiceFactory.getSecurityTokenService(new SecurityTokenServiceConfig(
            new SecurityTokenServiceConfig.ConnectionConfig(new URL("http://localhost/sts/STSService"), null, null),
            null, null, null)).acquireToken(USER, PASSWORD, new TokenSpec.Builder(600).createTokenSpec());
      EndpointInstanceSettings settings = new EndpointInstanceSettings();
      settings.setSolutionUserName(USER);
      // The shim's XML configurations look these four singletons up by name; registering them
      // before refresh makes them visible to the child context.
      parent.getBeanFactory().registerSingleton("vimServiceUri", sdk);
      parent.getBeanFactory().registerSingleton("vlsiClientConfig", HttpClientConfiguration.Factory.newInstance());
      parent.getBeanFactory().registerSingleton("endpointInstanceSettings", settings);
      parent.getBeanFactory().registerSingleton("samlTokenHolder", new AtomicReference<>(token));
      // The parent is refreshed before the child is created, so the child sees an active parent.
      parent.refresh();
      // Both shim configurations load into one child context, which falls back to the parent for
      // beans it does not define.
      return new ClassPathXmlApplicationContext(new String[] { "vcentershim.xml", "vcentershim-spbm.xml" }, parent);
   }

   private String login() throws Exception {
      // A separate VMOMI client used only to log in and read the session id.
      Client client = new VlsiClientFactory(URI.create("http://localhost/sdk"), HttpClientConfiguration.Factory.newInstance())
            .createClient();
      BlockingFuture<Object> login = new BlockingFuture<>();
      // The raw cast lets the Object-typed future serve as the login callback; get then blocks
      // until login finishes or rethrows its failure.
      new VimServiceInstanceContentAccessor(client).getSessionManager()
            .login(USER, PASSWORD, null, (BlockingFuture) login);
      login.get();
      // The id of this login's session, passed with every call both as vmwareSessionId application
      // data and as the session security context.
      return client.getBinding().getSession().getId();
   }

   /**
    * Calls an operation of service {@code com.vmware.vcenter.<service>} with its input in JSON
    * (single quotes for double); its output, or {@code {"_error": type, ...}} for an error.
    */
   public JsonNode call(String service, String operation, String input) throws Exception {
      CompletableFuture<MethodResult> result = new CompletableFuture<>();
      // Single quotes become double quotes before parsing, so an input cannot contain a literal
      // single quote; the service name is prefixed with com.vmware.vcenter.
      provider.invoke("com.vmware.vcenter." + service, operation, DataValueJson.fromJson(input.replace('\'', '"')),
            new ExecutionContext(new ExecutionContext.ApplicationData(Collections.singletonMap("vmwareSessionId", session)),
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
      // Waits at most 30 seconds; a timeout or an error passed to setError comes out of get as an
      // exception.
      MethodResult r = result.get(30, TimeUnit.SECONDS);
      // Output and error value are both turned into JSON; an error's JSON carries its type under
      // _error, which the tests read.
      return JSON.readTree(DataValueJson.toJson(r.success() ? r.getOutput() : r.getError()));
   }

   @Override
   public void close() throws Exception {
      // Reverse of startup: the shim context, then its parent, then the server.
      shim.close();
      parent.close();
      server.stop();
   }
}
