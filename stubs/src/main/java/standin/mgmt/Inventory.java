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

/**
 * The managed objects by id, each with its type and its top-level properties (binding objects),
 * and the users with their passwords. Every change is numbered, so that property collectors can
 * tell what changed since they last reported; waiting collectors are woken on this object's
 * monitor. Callers hold this object's lock while they read or change it.
 */
final class Inventory {

   static final class MObj {
      final String type;
      final String id;
      final Map<String, Object> props = new LinkedHashMap<>();
      /** Top-level property name to the number of its last change. */
      final Map<String, Long> changes = new HashMap<>();

      MObj(String type, String id) {
         this.type = type;
         this.id = id;
      }

      ManagedObjectReference ref() {
         return new ManagedObjectReference(type, id);
      }
   }

   private final BindingJson json = new BindingJson();
   private final Map<String, MObj> objects = new LinkedHashMap<>();
   private final Map<String, String> passwords = new HashMap<>();
   private long changeCount;

   /**
    * Reads an inventory file: {@code {"users": [{"name", "password"}], "objects": [{"type", "id",
    * "props": {...}}]}}. Property values are read into the types the binding interface
    * {@code vim.<type>} declares for them.
    */
   static Inventory load(InputStream in) throws IOException {
      JsonNode root = new ObjectMapper().readTree(in);
      Inventory inv = new Inventory();
      for (JsonNode user : root.path("users")) {
         inv.passwords.put(user.get("name").asText(), user.get("password").asText());
      }
      for (JsonNode o : root.path("objects")) {
         MObj obj = new MObj(o.get("type").asText(), o.get("id").asText());
         Iterator<Map.Entry<String, JsonNode>> props = o.path("props").fields();
         while (props.hasNext()) {
            Map.Entry<String, JsonNode> p = props.next();
            obj.props.put(p.getKey(),
                  inv.json.read(p.getValue(), BindingJson.declaredType(obj.type, p.getKey())));
         }
         inv.objects.put(obj.id, obj);
      }
      return inv;
   }

   synchronized boolean checkPassword(String user, String password) {
      return user != null && password != null && password.equals(passwords.get(user));
   }

   synchronized MObj get(String id) {
      return objects.get(id);
   }

   synchronized List<MObj> all() {
      return new ArrayList<>(objects.values());
   }

   /** Adds one of the server's own service objects, which has no properties. */
   synchronized void addService(String type, String id) {
      objects.put(id, new MObj(type, id));
   }

   /** Adds an object with a fresh id {@code prefix-N}. */
   synchronized MObj add(String type, String idPrefix) {
      int max = 0;
      for (String id : objects.keySet()) {
         if (id.startsWith(idPrefix + "-")) {
            try {
               max = Math.max(max, Integer.parseInt(id.substring(idPrefix.length() + 1)));
            } catch (NumberFormatException e) {
               // not one of the numbered ids
            }
         }
      }
      MObj obj = new MObj(type, idPrefix + "-" + (max + 1));
      objects.put(obj.id, obj);
      changed();
      return obj;
   }

   synchronized void remove(MObj obj) {
      objects.remove(obj.id);
      changed();
   }

   synchronized void set(MObj obj, String prop, Object value) {
      obj.props.put(prop, value);
      touch(obj, prop);
   }

   /** Marks a top-level property as changed after its value was changed in place. */
   synchronized void touch(MObj obj, String prop) {
      obj.changes.put(prop, changed());
   }

   synchronized long changeCount() {
      return changeCount;
   }

   private long changed() {
      changeCount++;
      notifyAll();
      return changeCount;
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
