/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * its in-memory inventory of managed objects, read from a JSON file and changed by the calls. */
package standin.mgmt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The managed objects by id, each with its type and its top-level properties (binding objects,
 * changed in place by the calls), and the users with their passwords and privileges. Callers
 * hold this object's lock while they read or change it.
 */
final class Inventory {

   static final class MObj {
      /** The API the object belongs to: "vim" (management) or "pbm" (policy). */
      final String api;
      final String type;
      final String id;
      final Map<String, Object> props = new LinkedHashMap<>();

      MObj(String api, String type, String id) {
         this.api = api;
         this.type = type;
         this.id = id;
      }

      ManagedObjectReference ref() {
         return new ManagedObjectReference(type, id);
      }
   }

   private static final Pattern TRAILING_NUMBER = Pattern.compile("\\d{1,18}$");

   private final BindingJson json = new BindingJson();
   private final Map<String, MObj> objects = new LinkedHashMap<>();
   private final Map<String, String> passwords = new HashMap<>();
   /** The names of the solution users, who sign in with a certificate. */
   private final List<String> solutionUsers = new ArrayList<>();
   /** The privileges of users that do not have all of them. */
   private final Map<String, List<String>> privileges = new HashMap<>();

   /**
    * Reads an inventory file: {@code {"users": [{"name", "password", "privileges"}],
    * "solutionUsers": [name], "objects": [{"api", "type", "id", "props": {...}}]}} (api "vim"
    * unless given). Property values are read into the types
    * the object's binding interface declares for them.
    */
   static Inventory load(InputStream in) throws IOException {
      JsonNode root = new ObjectMapper().readTree(in);
      Inventory inv = new Inventory();
      for (JsonNode user : root.path("users")) {
         inv.passwords.put(user.get("name").asText(), user.get("password").asText());
         if (user.has("privileges")) {
            List<String> granted = new ArrayList<>();
            for (JsonNode p : user.get("privileges")) {
               granted.add(p.asText());
            }
            inv.privileges.put(user.get("name").asText(), granted);
         }
      }
      for (JsonNode name : root.path("solutionUsers")) {
         inv.solutionUsers.add(name.asText());
      }
      for (JsonNode o : root.path("objects")) {
         MObj obj = new MObj(o.path("api").asText("vim"), o.get("type").asText(), o.get("id").asText());
         Iterator<Map.Entry<String, JsonNode>> props = o.path("props").fields();
         while (props.hasNext()) {
            Map.Entry<String, JsonNode> p = props.next();
            obj.props.put(p.getKey(),
                  inv.json.read(p.getValue(), BindingJson.declaredType(obj.api, obj.type, p.getKey())));
         }
         inv.objects.put(key(obj.api, obj.id), obj);
      }
      return inv;
   }

   synchronized boolean checkPassword(String user, String password) {
      return user != null && password != null && password.equals(passwords.get(user));
   }

   synchronized boolean isSolutionUser(String name) {
      return solutionUsers.contains(name);
   }

   /** Users listed without privileges have all; a token's user ("name@domain") is looked up alike. */
   synchronized boolean hasPrivilege(String user, String privilege) {
      List<String> granted = privileges.get(user);
      return granted == null || granted.contains(privilege);
   }

   /** A management-API object. */
   synchronized MObj get(String id) {
      return get("vim", id);
   }

   synchronized MObj get(String api, String id) {
      return objects.get(key(api, id));
   }

   private static String key(String api, String id) {
      return api.equals("vim") ? id : api + ":" + id;
   }

   synchronized List<MObj> all() {
      return new ArrayList<>(objects.values());
   }

   /** Adds one of the server's own service objects, which has no properties. */
   synchronized void addService(String type, String id) {
      objects.put(id, new MObj("vim", type, id));
   }

   /** Adds a service object of another API; returns it. */
   synchronized MObj addService(String api, String type, String id) {
      MObj obj = new MObj(api, type, id);
      objects.put(key(api, id), obj);
      return obj;
   }

   /**
    * Adds an object with a fresh id: the prefix ({@code "vm-"}, {@code "group-v"}) and a number
    * above every number that ends an id so far, as one sequence serves all objects.
    */
   synchronized MObj add(String type, String idPrefix) {
      long max = 0;
      for (MObj o : objects.values()) {
         Matcher m = TRAILING_NUMBER.matcher(o.id);
         if (m.find()) {
            max = Math.max(max, Long.parseLong(m.group()));
         }
      }
      MObj obj = new MObj("vim", type, idPrefix + (max + 1));
      objects.put(obj.id, obj);
      return obj;
   }

   synchronized void remove(MObj obj) {
      objects.remove(key(obj.api, obj.id));
   }

   synchronized void set(MObj obj, String prop, Object value) {
      obj.props.put(prop, value);
   }

   /** Sets a member of a value that its binding class does not have. */
   synchronized void setExtra(Object value, String name, Object member) {
      json.extra(value, name, member);
   }

   /** The datacenter an entity is under, or null. */
   synchronized ManagedObjectReference datacenterOf(MObj obj) {
      Object parent = obj.props.get("parent");
      while (parent instanceof ManagedObjectReference) {
         ManagedObjectReference ref = (ManagedObjectReference) parent;
         if (ref.getType().equals("Datacenter")) {
            return ref;
         }
         MObj next = get(ref.getValue());
         parent = next == null ? null : next.props.get("parent");
      }
      return null;
   }

   /** Reads one member of a value read from the inventory. */
   synchronized Object property(Object value, String name) {
      return json.property(value, name);
   }

   /** Reads a property path ({@code "info.state"}) of an object. */
   synchronized Object read(MObj obj, String path) {
      String[] segments = path.split("\\.");
      return json.path(obj.props.get(segments[0]), segments, 1);
   }
}
