/* Stand-in for the management server (a server that commands other machines is not rebuilt):
 * one program that plays it on loopback, from an in-memory inventory, with no canned replies.
 * Serves the management API at /sdk, the policy API at /pbm, the data service at /api, and the
 * STS, SSO admin and lookup service beside them. */
package standin.mgmt;

import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Start: {@code ManagementServer [--port N] [--endpoint URL] [inventory.json]}; port 80 by
 * default, the shipped inventory {@code standin/mgmt/inventory.json} unless a file is named;
 * {@code --endpoint} names the API endpoint's JSON-RPC address, whose sessions the data service
 * then accepts.
 */
public final class ManagementServer {
   private static final String SHIPPED_INVENTORY = "/standin/mgmt/inventory.json";

   private final Server server;
   private final ServerConnector connector;
   final Inventory inventory;
   final Sessions sessions = new Sessions();
   final Tasks tasks;
   final Dispatcher dispatcher = new Dispatcher();

   /** @param inventoryFile the inventory to read, or null for the shipped one */
   public ManagementServer(int port, String inventoryFile) throws IOException {
      this(port, inventoryFile, null);
   }

   /**
    * @param endpoint the JSON-RPC address of the API endpoint whose sessions the data service
    *        accepts, or null for management-server sessions only
    */
   public ManagementServer(int port, String inventoryFile, String endpoint) throws IOException {
      try (InputStream in = inventoryFile == null
            ? ManagementServer.class.getResourceAsStream(SHIPPED_INVENTORY)
            : new FileInputStream(inventoryFile)) {
         inventory = Inventory.load(in);
      }
      tasks = new Tasks(inventory);
      SessionHandlers.register(dispatcher);
      PropertyCollectorHandlers.register(dispatcher);
      VmHandlers.register(dispatcher);
      HardwareHandlers.register(dispatcher);
      SsoHandlers.register(this, dispatcher);
      PolicyHandlers.register(dispatcher);
      InventoryHandlers.register(dispatcher);
      ScaHandlers.register(this, dispatcher);
      dispatcher.on("Task", "cancel", Tasks::cancel);
      server = new Server();
      connector = new ServerConnector(server);
      connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
      connector.setPort(port);
      server.addConnector(connector);
      ServletContextHandler context = new ServletContextHandler();
      context.addServlet(new ServletHolder(new VmomiServlet(this, "vim")), "/sdk/*");
      context.addServlet(new ServletHolder(new VmomiServlet(this, "pbm")), "/pbm/*");
      context.addServlet(new ServletHolder(new VmomiServlet(this, "vim")), SsoHandlers.STS_PATH);
      context.addServlet(new ServletHolder(new VmomiServlet(this, "vim")), SsoHandlers.ADMIN_PATH);
      context.addServlet(new ServletHolder(new VmomiServlet(this, "vim")), SsoHandlers.LOOKUP_PATH);
      context.addServlet(new ServletHolder(new DataServiceServlet(this, endpoint)), "/api");
      context.addServlet(new ServletHolder(new TelemetryServlet()), TelemetryServlet.PATH);
      context.addServlet(new ServletHolder(new VmomiServlet(this, "sca")), ScaHandlers.PATH);
      server.setHandler(context);
   }

   public void start() throws Exception {
      server.start();
   }

   public void stop() throws Exception {
      server.stop();
      tasks.shutdown();
   }

   /** The port it listens on (the chosen one when started with port 0). */
   public int getPort() {
      return connector.getLocalPort();
   }

   /** The configuration resources a service registered with the service configuration service. */
   public java.util.List<String> configurationResources(String service) {
      return ScaHandlers.resources(this, service);
   }

   /** Finds the target of a call; fails NotAuthenticated without a session where one is needed. */
   Dispatcher.Call resolve(String api, String type, String id, String method, Object[] args,
         Sessions.Session session) {
      if (session == null && dispatcher.needsSession(api, type, method)) {
         throw new NotAuthenticated();
      }
      Inventory.MObj target = inventory.get(api, id);
      if (target == null || !isA(api, target.type, type)) {
         throw notFound(new ManagedObjectReference(type, id));
      }
      return new Dispatcher.Call(this, target, method, args, session);
   }

   /** Runs a call; the caller holds the inventory's lock. */
   Object invoke(Dispatcher.Call call) throws Exception {
      Dispatcher.Handler handler = dispatcher.find(call.target.api, call.target.type, call.method);
      if (handler != null) {
         return handler.handle(call);
      }
      String property = Dispatcher.getterProperty(call.method, call.args.length);
      if (property != null) {
         return inventory.read(call.target, property);
      }
      throw new NotSupported();
   }

   /** Whether an object of one type may be named by a reference of another (its super-type). */
   static boolean isA(String actualType, String refType) {
      return isA("vim", actualType, refType);
   }

   static boolean isA(String api, String actualType, String refType) {
      if (actualType.equals(refType)) {
         return true;
      }
      Class<?> actual = Dispatcher.bindingInterface(api, actualType);
      Class<?> named = Dispatcher.bindingInterface(api, refType);
      return actual != null && named != null && named.isAssignableFrom(actual);
   }

   static ManagedObjectNotFound notFound(ManagedObjectReference ref) {
      ManagedObjectNotFound fault = new ManagedObjectNotFound();
      fault.setObj(ref);
      return fault;
   }

   public static void main(String[] args) throws Exception {
      int port = 80;
      String inventoryFile = null;
      String endpoint = null;
      for (int i = 0; i < args.length; i++) {
         if (args[i].equals("--port") && i + 1 < args.length) {
            port = Integer.parseInt(args[++i]);
         } else if (args[i].equals("--endpoint") && i + 1 < args.length) {
            endpoint = args[++i];
         } else if (args[i].startsWith("--")) {
            System.err.println("Usage: ManagementServer [--port N] [--endpoint URL] [inventory.json]");
            System.exit(2);
         } else {
            inventoryFile = args[i];
         }
      }
      ManagementServer ms = new ManagementServer(port, inventoryFile, endpoint);
      ms.start();
      System.out.println("Management-server stand-in listening on localhost:" + ms.getPort());
      ms.server.join();
   }
}
