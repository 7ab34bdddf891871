/*
 * Runs VcPropertyCollectorTaskMonitor against a live ManagementServer. A token acquired with user
 * name and password from the server's STS backs a VcPropertyCollector, and a small Spring context
 * holds that collector and the monitor. A second client logs in with the same credentials and
 * powers on vm-21 twice. The first task must complete with a null result. The second must fail,
 * with InvalidPowerState as the cause of the future's ExecutionException.
 */
package com.vmware.vsphere.client.impl;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.SolutionUser;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphere.client.VimServiceAdapterFactory;
import com.vmware.vsphere.client.VimServiceInstanceContentAccessor;
import com.vmware.vsphere.client.VimServiceInstanceContentAccessorFactory;
import com.vmware.vsphere.client.VlsiClientFactory;
import com.vmware.vsphere.client.propertycollector.VcPropertyCollector;

import java.net.URI;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.mgmt.ManagementServer;

/** The task monitor against the management-server stand-in, started on a free port. */
public class VcPropertyCollectorTaskMonitorTest {
   /**
    * Used twice: to acquire the STS token and to log the separate client session in.
    */
   private static final String USER = "administrator@standin.local";
   private static final String PASSWORD = "Admin!23";

   private ManagementServer server;
   private AnnotationConfigApplicationContext context;

   @BeforeEach
   public void startServer() throws Exception {
      // Port 0 lets the server bind any free port, and getPort reports the one it got.
      server = new ManagementServer(0, null);
      server.start();
   }

   @AfterEach
   public void stopServer() throws Exception {
      // The collector is disposed before its context closes. A null context means the test failed
      // before creating one, and the server is still stopped in either case.
      if (context != null) {
         context.getBean(VcPropertyCollector.class).dispose();
         context.close();
      }
      server.stop();
   }

   @Test
   public void powerOnTaskSucceedsThenFailsInvalidPowerState() throws Exception {
      String base = "http://localhost:" + server.getPort();
      // Acquired with user name and password rather than a key, which is why the SolutionUser
      // below can return null for its certificate and key.
      SamlToken token = DefaultSecurityTokenServiceFactory.getSecurityTokenService(new SecurityTokenServiceConfig(
            new SecurityTokenServiceConfig.ConnectionConfig(new URL(base + "/sts/STSService"), null, null),
            null, null, null)).acquireToken(USER, PASSWORD, new TokenSpec.Builder(600).createTokenSpec());
      VlsiClientFactory clients = new VlsiClientFactory(URI.create(base + "/sdk"),
            HttpClientConfiguration.Factory.newInstance());
      VcPropertyCollector collector = new VcPropertyCollector(
            new VimServiceAdapterFactory(clients, new VimServiceInstanceContentAccessorFactory()),
            solutionUser(token));
      // A 50 ms poll keeps the wait for each task's completion short.
      collector.setPollIntervalMs(50);
      context = new AnnotationConfigApplicationContext();
      // Registered from a supplier so the monitor bean is created with this exact collector.
      context.registerBean(VcPropertyCollector.class, () -> collector);
      context.registerBean(VcPropertyCollectorTaskMonitor.class);
      context.refresh();
      VcTaskMonitor monitor = context.getBean(VcTaskMonitor.class);

      // A separate client with its own login session issues the power-on calls, while the monitor
      // only observes the tasks they return.
      Client client = clients.createClient();
      VimServiceInstanceContentAccessor vim = new VimServiceInstanceContentAccessor(client);
      BlockingFuture<UserSession> login = new BlockingFuture<>();
      vim.getSessionManager().login(USER, PASSWORD, null, login);
      // Blocks until the login completes, so the power-on calls below run inside the session.
      login.get();
      VirtualMachine vm = client.createStub(VirtualMachine.class,
            new ManagedObjectReference("VirtualMachine", "vm-21"));

      // A null task result counts as success here; the future would have thrown if the task had
      // failed.
      assertNull(monitor.monitorTask(powerOn(vm)).get(10, TimeUnit.SECONDS));
      // The VM is already powered on, so this second task ends in an error.
      Future<Object> again = monitor.monitorTask(powerOn(vm));
      ExecutionException e = assertThrows(ExecutionException.class, () -> again.get(10, TimeUnit.SECONDS));
      // The monitor delivers the task's fault as the cause of the ExecutionException.
      assertInstanceOf(InvalidPowerState.class, e.getCause());
   }

   private static ManagedObjectReference powerOn(VirtualMachine vm) throws Exception {
      // Blocks only until the server returns the Task reference, not until the task ends; waiting
      // for the end is the monitor's job.
      BlockingFuture<ManagedObjectReference> task = new BlockingFuture<>();
      vm.powerOn(null, task);
      return task.get();
   }

   /**
    * Only the owner id and the token carry values, and the certificate and key are null to match a
    * token acquired with a password.
    */
   private static SolutionUser solutionUser(SamlToken token) {
      return new SolutionUser() {
         @Override
         public String getOwnerId() {
            return USER;
         }

         @Override
         public X509Certificate getCertificate() {
            return null;
         }

         @Override
         public PrivateKey getPrivateKey() {
            return null;
         }

         @Override
         public SamlToken getSamlToken() {
            return token;
         }
      };
   }
}
