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

   boolean needsSession(String type, String method) {
      return !withoutSession.contains(type + "." + method);
   }

   /** The handler for a call, or null when the type and its super-types have none. */
   Handler find(String type, String method) {
      Deque<Class<?>> pending = new ArrayDeque<>();
      Handler h = handlers.get(type + "." + method);
      Class<?> iface = bindingInterface(type);
      if (iface != null) {
         pending.add(iface);
      }
      while (h == null && !pending.isEmpty()) {
         Class<?> c = pending.poll();
         h = handlers.get(c.getSimpleName() + "." + method);
         for (Class<?> sup : c.getInterfaces()) {
            pending.add(sup);
         }
      }
      return h;
   }

   static Class<?> bindingInterface(String type) {
      for (String pkg : new String[] { "vim.", "vmodl.", "vmodl.query.", "pbm." }) {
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
