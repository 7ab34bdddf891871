/* Stand-in for the management server's data service (the server is not rebuilt): the services it
 * offers beside its queries when the API endpoint connects to it as an API provider. */
package standin.mgmt;

import com.vmware.cis.task.Info;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.internal.protocol.common.json.JsonRpc;
import com.vmware.vapi.provider.local.LocalProvider;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;

import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data service, an API provider endpoint of the server's lookup registration
 * ({@value #REGISTRATION}): the introspection of its services, {@code com.vmware.cis.session}
 * create (a management-server session for an STS token; the endpoint opens one for its users) and
 * {@code com.vmware.cis.tasks} list, get and cancel over the server's tasks. A task's id is its
 * object id and {@code :vcenterserver}, the registration it is reached by (the id translation of
 * the endpoint adds and removes this suffix).
 */
final class ProviderServices {
   static final String REGISTRATION = "vcenterserver";
   static final String SESSION = "com.vmware.cis.session";
   static final String TASKS = "com.vmware.cis.tasks";
   static final List<String> SERVICES = Arrays.asList(DataServiceServlet.SERVICE, SESSION, TASKS);
   private static final String SAML_TOKEN = "samlToken";
   /** The metadata of its services (a class-path resource). */
   private static final String METADATA = "standin/mgmt/dataservice-metadata.json";

   private final ManagementServer ms;
   private final TypeConverterImpl converter;

   ProviderServices(ManagementServer ms, TypeConverterImpl converter) {
      this.ms = ms;
      this.converter = converter;
   }

   /**
    * The data service's endpoint as an API provider (in the server's own registration): JSON-RPC at
    * {@code /api}, with the metadata file of its services for each kind of metadata the endpoint
    * reads.
    */
   static ServiceRegistration.Endpoint endpoint(String base) {
      ServiceRegistration.Endpoint endpoint = SsoHandlers.endpoint(base + "/api",
            new ServiceRegistration.EndpointType("vapi.json.http", "com.vmware.cis.data.provider"));
      List<ServiceRegistration.Attribute> metadata = new ArrayList<>();
      for (String kind : Arrays.asList("metamodel", "authentication", "routing")) {
         ServiceRegistration.Attribute file = new ServiceRegistration.Attribute();
         file.setKey("com.vmware.vapi.metadata." + kind + ".file");
         file.setValue(METADATA);
         metadata.add(file);
      }
      endpoint.setEndpointAttributes(metadata.toArray(new ServiceRegistration.Attribute[0]));
      return endpoint;
   }

   /** The answer to a call on one of these services, or null for another service. */
   MethodResult answer(JsonRpc.Request call, Sessions.Session session) throws Exception {
      if (LocalProvider.INTROSPECTION_SERVICE.equals(call.serviceId)) {
         ListValue ids = new ListValue();
         for (String id : SERVICES) {
            ids.add(new StringValue(id));
         }
         return MethodResult.newResult(ids);
      }
      if (SESSION.equals(call.serviceId) && "create".equals(call.operationId)) {
         // the session id as a secret: {"secret": ".."} in the JSON-RPC answer
         StructValue secret = new StructValue("");
         secret.setField("secret", login(call));
         return MethodResult.newResult(secret);
      }
      if (!TASKS.equals(call.serviceId)) {
         return null;
      }
      if (session == null) {
         throw new Unauthenticated(DataServiceServlet.messages("No valid session"), null);
      }
      switch (call.operationId) {
      case "list":
         Map<String, Info> tasks = new LinkedHashMap<>();
         synchronized (ms.inventory) {
            for (Inventory.MObj task : ms.inventory.all()) {
               if (task.type.equals("Task")) {
                  tasks.put(task.id + ":" + REGISTRATION, info(task));
               }
            }
         }
         return MethodResult.newResult(converter.convertToVapi(tasks));
      case "get":
         synchronized (ms.inventory) {
            return MethodResult.newResult(converter.convertToVapi(info(task(call))));
         }
      case "cancel":
         synchronized (ms.inventory) {
            Inventory.MObj task = task(call);
            try {
               ms.invoke(ms.resolve(task.api, "Task", task.id, "cancel", new Object[0], session));
            } catch (InvalidState e) {
               throw new NotAllowedInCurrentState(DataServiceServlet.messages("Task " + task.id + " has ended"), null);
            }
            return MethodResult.newResult(com.vmware.vapi.data.VoidValue.INSTANCE);
         }
      default:
         throw new NotFound(DataServiceServlet.messages("No operation " + TASKS + "." + call.operationId), null);
      }
   }

   /** Logs in by the STS token of the security context, as the management API's loginByToken. */
   private String login(JsonRpc.Request call) throws Exception {
      Object token = call.securityContext == null ? null : call.securityContext.get(SAML_TOKEN);
      synchronized (ms.inventory) {
         for (Inventory.MObj manager : ms.inventory.all()) {
            if (manager.type.equals("SessionManager")) {
               Dispatcher.Call login = ms.resolve(manager.api, manager.type, manager.id, "loginByToken",
                     new Object[] { null }, null);
               login.token = token instanceof char[] ? new String((char[]) token) : (String) token;
               try {
                  ms.invoke(login);
               } catch (com.vmware.vim.binding.vim.fault.InvalidLogin e) {
                  throw new Unauthenticated(DataServiceServlet.messages("Invalid token"), null);
               }
               return login.opened.key;
            }
         }
      }
      throw new IllegalStateException("No session manager in the inventory");
   }

   private Inventory.MObj task(JsonRpc.Request call) {
      DataValue id = ((StructValue) call.input).hasField("task") ? ((StructValue) call.input).getField("task") : null;
      String task = id instanceof StringValue ? ((StringValue) id).getValue() : "";
      int colon = task.lastIndexOf(':');
      Inventory.MObj obj = colon < 0 ? null : ms.inventory.get(task.substring(0, colon));
      if (obj == null || !obj.type.equals("Task") || !task.substring(colon + 1).equals(REGISTRATION)) {
         throw new NotFound(DataServiceServlet.messages("No task " + task), null);
      }
      return obj;
   }

   private static Info info(Inventory.MObj task) {
      TaskInfo info = (TaskInfo) task.props.get("info");
      Info result = new Info();
      switch (info.getState()) {
      case queued:
         result.setStatus("PENDING");
         break;
      case running:
         result.setStatus("RUNNING");
         break;
      case success:
         result.setStatus("SUCCEEDED");
         break;
      default:
         result.setStatus("FAILED");
      }
      return result;
   }
}
