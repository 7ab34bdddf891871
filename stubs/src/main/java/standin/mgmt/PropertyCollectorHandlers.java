/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * its property collector: filters on inventory objects, updates since the last report, and
 * one-off property reads. */
package standin.mgmt;

import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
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
 * A filter remembers, per object, the inventory's change number when it last reported it; an
 * update lists the objects that entered, the watched paths whose top-level property changed since,
 * and the objects that left. Filters and wait state belong to a session and its collector.
 */
final class PropertyCollectorHandlers {

   private static final class Filter {
      final Inventory.MObj self;
      final PropertyCollector.FilterSpec spec;
      final Map<String, Long> reported = new HashMap<>();

      Filter(Inventory.MObj self, PropertyCollector.FilterSpec spec) {
         this.self = self;
         this.spec = spec;
      }
   }

   private static final class Collector {
      final List<Filter> filters = new ArrayList<>();
      int version;
      boolean cancelled;
   }

   private final Map<String, Collector> collectors = new HashMap<>();
   private final Map<String, String> filterOwners = new HashMap<>();

   static void register(Dispatcher d) {
      PropertyCollectorHandlers pc = new PropertyCollectorHandlers();
      d.on("PropertyCollector", "createFilter", pc::createFilter);
      d.on("PropertyCollector", "waitForUpdatesEx", c -> pc.waitForUpdates(c,
            (PropertyCollector.WaitOptions) c.arg(1)));
      d.on("PropertyCollector", "cancelWaitForUpdates", pc::cancelWaitForUpdates);
      d.on("PropertyCollector", "retrieveContents", c -> retrieve(c, (PropertyCollector.FilterSpec[]) c.arg(0)));
      d.on("PropertyFilter", "destroy", pc::destroyFilter);
   }

   private Collector collector(Dispatcher.Call c) {
      return collectors.computeIfAbsent(c.session.key + "/" + c.target.id, k -> new Collector());
   }

   private Object createFilter(Dispatcher.Call c) {
      PropertyCollector.FilterSpec spec = (PropertyCollector.FilterSpec) c.arg(0);
      for (String id : objectIds(c.ms.inventory, spec)) {
         if (c.ms.inventory.get(id) == null) {
            throw ManagementServer.notFound(refOf(spec, id));
         }
      }
      Inventory.MObj self = c.ms.inventory.add("PropertyFilter", "session[" + c.session.key + "]filter-");
      collector(c).filters.add(new Filter(self, spec));
      filterOwners.put(self.id, c.session.key + "/" + c.target.id);
      return self.ref();
   }

   private Object destroyFilter(Dispatcher.Call c) {
      Collector owner = collectors.get(filterOwners.remove(c.target.id));
      if (owner != null) {
         owner.filters.removeIf(f -> f.self == c.target);
      }
      c.ms.inventory.remove(c.target);
      return null;
   }

   private Object cancelWaitForUpdates(Dispatcher.Call c) {
      collector(c).cancelled = true;
      c.ms.inventory.notifyAll();
      return null;
   }

   /**
    * Answers the updates since the last report, waiting for one up to the options' maximum (for
    * ever without one); null when none came in time. A cancel ends the wait with RequestCanceled.
    */
   private Object waitForUpdates(Dispatcher.Call c, PropertyCollector.WaitOptions options)
         throws InterruptedException {
      Inventory inventory = c.ms.inventory;
      Collector collector = collector(c);
      Integer maxWait = options == null ? null : options.getMaxWaitSeconds();
      long deadline = maxWait == null ? Long.MAX_VALUE : System.currentTimeMillis() + maxWait * 1000L;
      while (true) {
         if (c.ms.sessions.find(c.session.key) == null) {
            throw new NotAuthenticated();
         }
         List<PropertyCollector.FilterUpdate> updates = new ArrayList<>();
         for (Filter f : collector.filters) {
            List<PropertyCollector.ObjectUpdate> objectUpdates = updates(inventory, f);
            if (!objectUpdates.isEmpty()) {
               PropertyCollector.FilterUpdate fu = new PropertyCollector.FilterUpdate();
               fu.setFilter(f.self.ref());
               fu.setObjectSet(objectUpdates.toArray(new PropertyCollector.ObjectUpdate[0]));
               updates.add(fu);
            }
         }
         if (!updates.isEmpty()) {
            PropertyCollector.UpdateSet set = new PropertyCollector.UpdateSet();
            set.setVersion(String.valueOf(++collector.version));
            set.setFilterSet(updates.toArray(new PropertyCollector.FilterUpdate[0]));
            return set;
         }
         if (collector.cancelled) {
            collector.cancelled = false;
            throw new RequestCanceled();
         }
         long left = deadline - System.currentTimeMillis();
         if (left <= 0 || c.ms.stopped) {
            return null;
         }
         inventory.wait(Math.min(left, 1000));
      }
   }

   private static List<PropertyCollector.ObjectUpdate> updates(Inventory inventory, Filter f) {
      List<PropertyCollector.ObjectUpdate> result = new ArrayList<>();
      for (String id : objectIds(inventory, f.spec)) {
         Inventory.MObj obj = inventory.get(id);
         Long last = f.reported.get(id);
         if (obj == null) {
            if (last != null) {
               f.reported.remove(id);
               result.add(objectUpdate(PropertyCollector.ObjectUpdate.Kind.leave, refOf(f.spec, id),
                     new ArrayList<>()));
            }
            continue;
         }
         List<PropertyCollector.Change> changes = new ArrayList<>();
         for (String path : paths(f.spec, obj)) {
            Long changed = obj.changes.get(path.split("\\.")[0]);
            if (last == null || (changed != null && changed > last)) {
               PropertyCollector.Change change = new PropertyCollector.Change();
               change.setName(path);
               change.setOp(PropertyCollector.Change.Op.assign);
               change.setVal(inventory.read(obj, path));
               changes.add(change);
            }
         }
         if (last == null || !changes.isEmpty()) {
            result.add(objectUpdate(last == null ? PropertyCollector.ObjectUpdate.Kind.enter
                  : PropertyCollector.ObjectUpdate.Kind.modify, obj.ref(), changes));
         }
         f.reported.put(id, inventory.changeCount());
      }
      return result;
   }

   private static PropertyCollector.ObjectUpdate objectUpdate(PropertyCollector.ObjectUpdate.Kind kind,
         ManagedObjectReference ref, List<PropertyCollector.Change> changes) {
      PropertyCollector.ObjectUpdate update = new PropertyCollector.ObjectUpdate();
      update.setKind(kind);
      update.setObj(ref);
      update.setChangeSet(changes.toArray(new PropertyCollector.Change[0]));
      return update;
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
