/*
 * Drives VcPropertyCollector against an in-process HttpServer that reads each request body as a
 * serialized StubCall and writes a serialized object back. The server answers the service content,
 * a token login that sets a session cookie, and every read of task-7's properties. Each test
 * supplies a function of the read count that produces those reads. A recording listener collects
 * modifications, disappearance and failure, and a latch tells the test when listening ended. The
 * tests check that identical reads are reported once, that ManagedObjectNotFound ends listening
 * with a disappearance, and that any other fault ends it with listenFailed.
 */
package com.vmware.vsphere.client.propertycollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.impl.SamlTokenImpl;
import com.vmware.vim.vmomi.client.impl.StubCall;
import com.vmware.vsphere.client.SolutionUser;
import com.vmware.vsphere.client.VimServiceAdapterFactory;
import com.vmware.vsphere.client.VimServiceInstanceContentAccessorFactory;
import com.vmware.vsphere.client.VlsiClientFactory;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VcPropertyCollectorTest {
   /**
    * The only object every read reports on and both tests listen to.
    */
   private static final ManagedObjectReference TASK = new ManagedObjectReference("Task", "task-7");

   private HttpServer server;
   private VcPropertyCollector collector;

   /**
    * Answers the calls of a solution-user session (content, login by token, logout) and answers
    * the property collector's reads of the task with {@code taskRead}, whose result is sent as a
    * fault when it is a Throwable.
    */
   private VcPropertyCollector collectorAgainst(Function<Integer, Object> taskRead) throws Exception {
      // A one-element array lets the handler lambda change the count. The pre-increment numbers
      // the first read 1, so a function like read < 3 covers reads one and two.
      int[] reads = new int[1];
      // Port 0 binds a free port, and a backlog of 0 leaves the queue length to the system
      // default.
      server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/sdk", exchange -> {
         try {
            StubCall call = (StubCall) new ObjectInputStream(exchange.getRequestBody()).readObject();
            Object answer = null;
            // The content names the PropertyCollector and SessionManager references that the
            // client calls next.
            if (call.method.equals("getContent")) {
               ServiceInstanceContent content = new ServiceInstanceContent();
               content.setPropertyCollector(new ManagedObjectReference("PropertyCollector", "propertyCollector"));
               content.setSessionManager(new ManagedObjectReference("SessionManager", "SessionManager"));
               answer = content;
            } else if (call.method.equals("loginByToken")) {
               // The login answer stays null, and the session cookie in the header is what
               // establishes the session.
               exchange.getResponseHeaders().add("Set-Cookie", "vmware_soap_session=s-1");
            } else if (call.method.equals("retrieveContents")) {
               // Each property read advances the count before the function sees it. Example: the
               // third read passes 3, which the first test answers with the fault.
               answer = taskRead.apply(++reads[0]);
            }
            // The header tells the client to treat the serialized body as a fault instead of a
            // result.
            if (answer instanceof Throwable) {
               exchange.getResponseHeaders().add("X-Fault", "true");
            }
            // A length of 0 makes HttpServer send a chunked body of any length, as the serialized
            // size is not known beforehand.
            exchange.sendResponseHeaders(200, 0);
            try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
               out.writeObject(answer);
            }
         } catch (ClassNotFoundException e) {
            // A length of -1 sends the error status with no body.
            exchange.sendResponseHeaders(500, -1);
         }
         // Closes the exchange on both the success and the error path.
         exchange.close();
      });
      server.start();

      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair keys = generator.generateKeyPair();
      // Issued locally and signed with a freshly generated key, expiring one minute after
      // creation, so no STS is involved.
      SamlToken token = SamlTokenImpl.issue(new PrincipalId("shim", "local"), new Date(),
            new Date(System.currentTimeMillis() + 60000), true, true, null, keys.getPrivate());
      // Returns the key that signed the token and no certificate.
      SolutionUser user = new SolutionUser() {
         public String getOwnerId() {
            return "shim";
         }

         public X509Certificate getCertificate() {
            return null;
         }

         public PrivateKey getPrivateKey() {
            return keys.getPrivate();
         }

         public SamlToken getSamlToken() {
            return token;
         }
      };
      URI uri = URI.create("http://localhost:" + server.getAddress().getPort() + "/sdk");
      collector = new VcPropertyCollector(new VimServiceAdapterFactory(new VlsiClientFactory(uri, null),
            new VimServiceInstanceContentAccessorFactory()), user);
      // A 50 ms poll lets the three reads and the fault arrive well within the ten-second waits.
      collector.setPollIntervalMs(50);
      // Exactly the three properties that task() fills, so each read returns a value for every
      // registered property.
      collector.registerProperties(Task.class, "info.state", "info.result", "info.error");
      return collector;
   }

   /** Records what the collector tells it, and when the listening ended. */
   static class RecordingListener implements ModifyListener {
      /**
       * Callbacks arrive on the collector's thread while the test thread reads the list, so it
       * needs a thread-safe list.
       */
      final List<String> events = new CopyOnWriteArrayList<>();
      /**
       * Counted down once, on either disappearance or failure, whichever comes first.
       */
      final CountDownLatch ended = new CountDownLatch(1);
      /**
       * Written on the collector's thread before the countdown and read only after await returns,
       * and that ordering makes the write visible.
       */
      Exception failure;

      @Override
      public void objectModified(ManagedObjectReference link, String propName, Object val,
            PropertyCollector.Change.Op op) {
         events.add(propName + "=" + val);
      }

      @Override
      public void objectDissappeared(ManagedObjectReference link) {
         events.add("disappeared " + link.getValue());
         ended.countDown();
      }

      @Override
      public void listenFailed(ManagedObjectReference link, Exception ex) {
         failure = ex;
         ended.countDown();
      }
   }

   /**
    * Builds one ObjectContent for TASK, with a value for each registered property; null values are
    * included.
    */
   private static PropertyCollector.ObjectContent[] task(TaskInfo.State state, Object result, Exception error) {
      PropertyCollector.ObjectContent content = new PropertyCollector.ObjectContent();
      content.setObj(TASK);
      content.propSet = new DynamicProperty[] { property("info.state", state), property("info.result", result),
            property("info.error", error) };
      return new PropertyCollector.ObjectContent[] { content };
   }

   private static DynamicProperty property(String name, Object value) {
      DynamicProperty property = new DynamicProperty();
      property.name = name;
      property.val = value;
      return property;
   }

   @AfterEach
   void stop() {
      // Disposes the collector before the server stops.
      collector.dispose();
      server.stop(0);
   }

   @Test
   void changesAreReportedOnceThenAMissingObjectDisappears() throws Exception {
      ManagedObjectNotFound notFound = new ManagedObjectNotFound();
      notFound.setObj(TASK);
      RecordingListener listener = new RecordingListener();
      // Reads 1 and 2 return the same running state, and read 3 and later return the fault. The
      // expected events therefore show each property only once, the null ones included, followed
      // by the disappearance.
      collectorAgainst(read -> read < 3 ? task(TaskInfo.State.running, null, null) : notFound)
            .listenForModifications(listener, TASK);
      assertTrue(listener.ended.await(10, TimeUnit.SECONDS));
      assertEquals(Arrays.asList("info.error=null", "info.result=null", "info.state=running",
            "disappeared task-7"), listener.events);
   }

   @Test
   void anyOtherFaultEndsTheListeningWithIt() throws Exception {
      InvalidArgument fault = new InvalidArgument();
      RecordingListener listener = new RecordingListener();
      // Every read faults, so listening ends at the first read with no modification reported.
      collectorAgainst(read -> fault).listenForModifications(listener, TASK);
      assertTrue(listener.ended.await(10, TimeUnit.SECONDS));
      // The class check shows the listener received the fault itself, not a wrapper around it.
      assertSame(InvalidArgument.class, listener.failure.getClass());
      assertTrue(listener.events.isEmpty());
   }
}
