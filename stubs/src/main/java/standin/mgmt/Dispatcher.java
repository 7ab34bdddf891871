/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * routes each call by managed-object type and method name to the code that answers it. */
package standin.mgmt;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Handlers by {@code Type.method}; a type also gets the handlers of the binding interfaces it
 * extends ({@code VirtualMachine} those of {@code ManagedEntity}). A getter without a handler
 * reads the property from the inventory.
 */
final class Dispatcher {

   interface Handler {
      Object handle(Call call) throws Exception;
   }

   /** One call: its target in the inventory, the arguments and the caller's session. */
   static final class Call {
      final ManagementServer ms;
      final Inventory.MObj target;
      final String method;
      final Object[] args;
      final Sessions.Session session;
      /** The signed-in token of the caller's request context, if any. */
      String token;
      /** The other entries of the caller's request context, if any. */
      Map<String, Object> context;
      /** Set by a login: its session goes back in the cookie. */
      Sessions.Session opened;

      Call(ManagementServer ms, Inventory.MObj target, String method, Object[] args,
            Sessions.Session session) {
         this.ms = ms;
         this.target = target;
         this.method = method;
         this.args = args == null ? new Object[0] : args;
         this.session = session;
      }

      Object arg(int i) {
         return i < args.length ? args[i] : null;
      }
   }

   private final Map<String, Handler> handlers = new HashMap<>();
   private final Set<String> withoutSession = new HashSet<>();

   void on(String type, String method, Handler handler) {
      handlers.put(type + "." + method, handler);
   }

   /** Registers a method that may be called before login. */
   void onWithoutSession(String type, String method, Handler handler) {
      on(type, method, handler);
      withoutSession.add(type + "." + method);
   }

   boolean needsSession(String api, String type, String method) {
      return !withoutSession.contains(prefix(api) + type + "." + method);
   }

   private static String prefix(String api) {
      return api.equals("vim") ? "" : api + ":";
   }

   /**
    * The handler for a call, or null when the type and its super-types have none. Handlers of the
    * policy API are registered with their type as {@code "pbm:Type"}.
    */
   Handler find(String api, String type, String method) {
      String prefix = prefix(api);
      Deque<Class<?>> pending = new ArrayDeque<>();
      Handler h = handlers.get(prefix + type + "." + method);
      Class<?> iface = bindingInterface(api, type);
      if (iface != null) {
         pending.add(iface);
      }
      while (h == null && !pending.isEmpty()) {
         Class<?> c = pending.poll();
         h = handlers.get(prefix + c.getSimpleName() + "." + method);
         for (Class<?> sup : c.getInterfaces()) {
            pending.add(sup);
         }
      }
      return h;
   }

   static Class<?> bindingInterface(String type) {
      return bindingInterface("vim", type);
   }

   /** The binding interface of a managed-object type of an API. */
   static Class<?> bindingInterface(String api, String type) {
      String[] packages = api.equals("pbm")
            ? new String[] { "pbm.", "pbm.profile.", "pbm.compliance.", "pbm.placement." }
            : new String[] { "vim.", "vim.dvs.", "vmodl.", "vmodl.query.", "lookup." };
      for (String pkg : packages) {
         try {
            return Class.forName(BindingJson.BINDING_PACKAGE + pkg + type);
         } catch (ClassNotFoundException e) {
            // try the next package
         }
      }
      return null;
   }

   /** The property a getter reads ({@code getContent} reads {@code content}), or null. */
   static String getterProperty(String method, int argCount) {
      if (argCount == 0 && method.length() > 3 && method.startsWith("get")) {
         return Character.toLowerCase(method.charAt(3)) + method.substring(4);
      }
      return null;
   }
}
