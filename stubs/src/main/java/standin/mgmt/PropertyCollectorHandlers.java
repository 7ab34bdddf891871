/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * its property collector, which reads properties of inventory objects. */
package standin.mgmt;

import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * {@code retrieveContents}: the asked paths of the specs' objects and of the objects their
 * traversal specs reach, read from the inventory as they are now.
 */
final class PropertyCollectorHandlers {

   private PropertyCollectorHandlers() {
   }

   static void register(Dispatcher d) {
      d.on("PropertyCollector", "retrieveContents", c -> retrieve(c, (PropertyCollector.FilterSpec[]) c.arg(0)));
   }

   /** One-off read of the specs' paths on their objects. */
   private static Object retrieve(Dispatcher.Call c, PropertyCollector.FilterSpec[] specs) {
      List<PropertyCollector.ObjectContent> result = new ArrayList<>();
      for (PropertyCollector.FilterSpec spec : specs) {
         for (String id : objectIds(c.ms.inventory, spec)) {
            Inventory.MObj obj = c.ms.inventory.get(id);
            if (obj == null) {
               throw ManagementServer.notFound(refOf(spec, id));
            }
            List<DynamicProperty> props = new ArrayList<>();
            for (String path : paths(spec, obj)) {
               DynamicProperty p = new DynamicProperty();
               p.setName(path);
               p.setVal(c.ms.inventory.read(obj, path));
               props.add(p);
            }
            PropertyCollector.ObjectContent content = new PropertyCollector.ObjectContent();
            content.setObj(obj.ref());
            content.setPropSet(props.toArray(new DynamicProperty[0]));
            result.add(content);
         }
      }
      return result.toArray(new PropertyCollector.ObjectContent[0]);
   }

   /**
    * The ids of a spec's objects: each object spec's object unless skipped, and the objects its
    * traversal specs reach through reference properties (a traversal spec applies to objects of
    * its type; a plain selection spec names a traversal spec given elsewhere in the spec).
    */
   private static Set<String> objectIds(Inventory inventory, PropertyCollector.FilterSpec spec) {
      Map<String, PropertyCollector.TraversalSpec> named = new HashMap<>();
      for (PropertyCollector.ObjectSpec o : spec.getObjectSet()) {
         collectNamed(o.getSelectSet(), named);
      }
      Set<String> ids = new LinkedHashSet<>();
      for (PropertyCollector.ObjectSpec o : spec.getObjectSet()) {
         if (!Boolean.TRUE.equals(o.getSkip())) {
            ids.add(o.getObj().getValue());
         }
         traverse(inventory, o.getObj().getValue(), o.getSelectSet(), named, ids, new HashSet<>());
      }
      return ids;
   }

   private static void collectNamed(PropertyCollector.SelectionSpec[] selectSet,
         Map<String, PropertyCollector.TraversalSpec> named) {
      if (selectSet != null) {
         for (PropertyCollector.SelectionSpec s : selectSet) {
            if (s instanceof PropertyCollector.TraversalSpec && named.put(s.getName(),
                  (PropertyCollector.TraversalSpec) s) == null) {
               collectNamed(((PropertyCollector.TraversalSpec) s).getSelectSet(), named);
            }
         }
      }
   }

   private static void traverse(Inventory inventory, String id, PropertyCollector.SelectionSpec[] selectSet,
         Map<String, PropertyCollector.TraversalSpec> named, Set<String> ids, Set<String> visited) {
      Inventory.MObj obj = inventory.get(id);
      if (obj == null || selectSet == null) {
         return;
      }
      for (PropertyCollector.SelectionSpec s : selectSet) {
         PropertyCollector.TraversalSpec t = s instanceof PropertyCollector.TraversalSpec
               ? (PropertyCollector.TraversalSpec) s : named.get(s.getName());
         if (t == null || !isA(obj.type, t.getType())
               || !visited.add(id + "/" + t.getName())) {
            continue;
         }
         Object target = inventory.read(obj, t.getPath());
         Object[] refs = target instanceof Object[] ? (Object[]) target : new Object[] { target };
         for (Object ref : refs) {
            if (ref instanceof ManagedObjectReference) {
               String next = ((ManagedObjectReference) ref).getValue();
               if (!Boolean.TRUE.equals(t.getSkip())) {
                  ids.add(next);
               }
               traverse(inventory, next, t.getSelectSet(), named, ids, visited);
            }
         }
      }
   }

   private static ManagedObjectReference refOf(PropertyCollector.FilterSpec spec, String id) {
      for (PropertyCollector.ObjectSpec o : spec.getObjectSet()) {
         if (o.getObj().getValue().equals(id)) {
            return o.getObj();
         }
      }
      return null;
   }

   /**
    * The paths a spec asks for on an object of its type (listed ones, or all with {@code all}), in
    * name order; every one is answered, unset ones with a null value.
    */
   private static Set<String> paths(PropertyCollector.FilterSpec spec, Inventory.MObj obj) {
      Set<String> paths = new TreeSet<>();
      for (PropertyCollector.PropertySpec p : spec.getPropSet()) {
         if (isA(obj.type, p.getType())) {
            if (Boolean.TRUE.equals(p.getAll())) {
               paths.addAll(obj.props.keySet());
            } else if (p.getPathSet() != null) {
               for (String path : p.getPathSet()) {
                  paths.add(path);
               }
            }
         }
      }
      return paths;
   }

   /** Whether an object's type is a spec's type, a VMODL name ("vim.Task") or a WSDL one. */
   private static boolean isA(String objType, TypeName type) {
      String name = String.valueOf(type);
      if (name.indexOf('.') < 0) {
         return ManagementServer.isA(objType, name);
      }
      Class<?> actual = Dispatcher.bindingInterface(objType);
      try {
         return actual != null && BindingJson.bindingClass(name).isAssignableFrom(actual);
      } catch (IllegalArgumentException e) {
         return false;
      }
   }
}
