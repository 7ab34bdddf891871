/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * the data service's resource-model query, evaluated on the inventory. */
package standin.mgmt;

import com.vmware.cis.data.ResourceModelTypes.PropertyPredicate.ComparisonOperator;
import com.vmware.vapi.data.StructValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A query names a resource model (a managed-object type), the properties to return, predicates,
 * sort properties and a limit. A property is {@code Type/path/to/value}, with {@code @moId} for a
 * reference's id, {@code @modelKey} for the object's own id, and the derived properties the
 * project's queries use ({@code dc}, {@code cluster}, {@code isRootFolder}, ...). Values come back
 * as String, Long, Double, Boolean, List or null; an id is global, {@code "moId:serverGuid"}, and a
 * reference without {@code @moId} a structure of its type, value and serverGuid.
 */
final class DataQuery {

   static final class Predicate {
      final String property;
      final ComparisonOperator operator;
      final List<Object> values;

      Predicate(String property, ComparisonOperator operator, List<Object> values) {
         this.property = property;
         this.operator = operator;
         this.values = values;
      }
   }

   private final Inventory inventory;
   private final String serverGuid;

   DataQuery(Inventory inventory) {
      this.inventory = inventory;
      this.serverGuid = String.valueOf(inventory.read(inventory.get("ServiceInstance"), "content.about.instanceUuid"));
   }

   /** The rows: one list of values per matching object, in the order of {@code properties}. */
   List<List<Object>> run(String model, List<String> properties, List<Predicate> predicates,
         List<String> sortBy, Long limit) {
      synchronized (inventory) {
         List<Inventory.MObj> matches = new ArrayList<>();
         for (Inventory.MObj obj : inventory.all()) {
            // a model holds its own type only: Network is not OpaqueNetwork, nor ComputeResource a cluster
            if (obj.type.equals(model) && matchesAll(obj, predicates)) {
               matches.add(obj);
            }
         }
         for (int i = sortBy.size() - 1; i >= 0; i--) {
            String property = sortBy.get(i);
            matches.sort(Comparator.comparing(o -> value(o, property), DataQuery::compare));
         }
         List<List<Object>> rows = new ArrayList<>();
         for (Inventory.MObj obj : matches) {
            if (limit != null && rows.size() >= limit) {
               break;
            }
            List<Object> row = new ArrayList<>();
            for (String property : properties) {
               row.add(value(obj, property));
            }
            rows.add(row);
         }
         return rows;
      }
   }

   private boolean matchesAll(Inventory.MObj obj, List<Predicate> predicates) {
      for (Predicate p : predicates) {
         Object value = value(obj, p.property);
         boolean match;
         switch (p.operator) {
            case IN:
               match = false;
               for (Object candidate : p.values) {
                  match |= compare(value, candidate) == 0;
               }
               break;
            case EQUAL:
               match = compare(value, p.values.get(0)) == 0;
               break;
            case NOT_EQUAL:
               match = compare(value, p.values.get(0)) != 0;
               break;
            case GREATER:
               match = value != null && compare(value, p.values.get(0)) > 0;
               break;
            case GREATER_OR_EQUAL:
               match = value != null && compare(value, p.values.get(0)) >= 0;
               break;
            case LESS:
               match = value != null && compare(value, p.values.get(0)) < 0;
               break;
            default:
               match = value != null && compare(value, p.values.get(0)) <= 0;
               break;
         }
         if (!match) {
            return false;
         }
      }
      return true;
   }

   /** Nulls first, numbers by value, anything else by its text. */
   private static int compare(Object a, Object b) {
      if (a == null || b == null) {
         return a == null ? (b == null ? 0 : -1) : 1;
      }
      if (a instanceof Number && b instanceof Number) {
         return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
      }
      return String.valueOf(a).compareTo(String.valueOf(b));
   }

   /** The value of one property of an object. */
   Object value(Inventory.MObj obj, String property) {
      List<String> segments = new ArrayList<>(Arrays.asList(property.split("/")));
      if (segments.get(0).equals("@modelKey")) {
         return obj.id + ":" + serverGuid;
      }
      segments.remove(0);
      Object value = derived(obj, segments.get(0));
      if (value == NONE) {
         value = obj.props.get(segments.get(0));
      }
      for (String segment : segments.subList(1, segments.size())) {
         if (value == null || segment.equals("@moId")) {
            break;
         }
         try {
            value = inventory.property(value, segment);
         } catch (IllegalArgumentException e) {
            // a property the object does not have is unset
            value = null;
         }
      }
      java.lang.reflect.Type declared = segments.size() == 1
            ? BindingJson.declaredType(obj.api, obj.type, segments.get(0)) : null;
      if (value == null && declared instanceof Class && ((Class<?>) declared).isArray()) {
         return new ArrayList<>(); // an unset list property is an empty list
      }
      return property.endsWith("/@moId") ? plain(value) : references(value);
   }

   /** A reference without {@code @moId}, or a list of them, as {type, value, serverGuid} structures. */
   private Object references(Object value) {
      if (value instanceof ManagedObjectReference[]) {
         List<Object> list = new ArrayList<>();
         for (ManagedObjectReference ref : (ManagedObjectReference[]) value) {
            list.add(references(ref));
         }
         return list;
      }
      if (!(value instanceof ManagedObjectReference)) {
         return plain(value);
      }
      StructValue ref = new StructValue("");
      ref.setField("type", ((ManagedObjectReference) value).getType());
      ref.setField("value", ((ManagedObjectReference) value).getValue());
      ref.setField("serverGuid", serverGuid);
      return ref;
   }

   private static final Object NONE = new Object();

   /** The properties that are not stored but follow from the inventory's shape. */
   private Object derived(Inventory.MObj obj, String name) {
      switch (name) {
         case "dc":
            return inventory.datacenterOf(obj);
         case "cluster":
            Object owner = obj.type.equals("VirtualMachine")
                  ? inventory.read(obj, "runtime.host") : obj.props.get("owner");
            Inventory.MObj host = owner == null ? null : inventory.get(((ManagedObjectReference) owner).getValue());
            if (host != null && host.type.equals("HostSystem")) {
               owner = host.props.get("parent");
            }
            return owner != null && ((ManagedObjectReference) owner).getType().equals("ClusterComputeResource")
                  ? owner : null;
         case "isNormalVMOrPrimaryFTVM":
            return Boolean.TRUE;
         case "isRootFolder":
            return obj.props.get("parent") == null;
         case "isDatacenterFolder":
            // the root folder is asked for on its own (isRootFolder)
            return hasChildType(obj, "Datacenter") && obj.props.get("parent") != null;
         case "isComputeResourceFolder":
            return hasChildType(obj, "ComputeResource");
         case "isVirtualMachineFolder":
            return hasChildType(obj, "VirtualMachine");
         case "isDatastoreFolder":
            return hasChildType(obj, "Datastore");
         case "isNetworkFolder":
            return hasChildType(obj, "Network");
         case "isStandalone":
            return !parentType(obj).equals("ClusterComputeResource");
         case "isRootRP":
            return !parentType(obj).equals("ResourcePool");
         default:
            return NONE;
      }
   }

   private static String parentType(Inventory.MObj obj) {
      Object parent = obj.props.get("parent");
      return parent instanceof ManagedObjectReference ? ((ManagedObjectReference) parent).getType() : "";
   }

   private boolean hasChildType(Inventory.MObj folder, String type) {
      Object types = plain(folder.props.get("childType"));
      return types instanceof List && ((List<?>) types).contains(type);
   }

   /** A binding value as the data service returns it. */
   private Object plain(Object value) {
      if (value instanceof ManagedObjectReference) {
         return ((ManagedObjectReference) value).getValue() + ":" + serverGuid;
      }
      if (value instanceof Enum || value instanceof TypeName) {
         return value.toString();
      }
      if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
         return ((Number) value).longValue();
      }
      if (value instanceof Float) {
         return ((Float) value).doubleValue();
      }
      if (value != null && value.getClass().isArray()) {
         List<Object> list = new ArrayList<>();
         for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
            list.add(plain(java.lang.reflect.Array.get(value, i)));
         }
         return list;
      }
      return value;
   }
}
