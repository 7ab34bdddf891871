/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * reads the inventory file's JSON into management-API binding objects and walks property paths. */
package standin.mgmt;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON to binding objects, driven by the declared types of the binding classes: an object becomes
 * the class its setter or field declares, or the class named by its {@code "_type"} member
 * (relative to {@code com.vmware.vim.binding.}, e.g. {@code "vim.vm.device.VirtualDisk"}); a
 * managed object reference is written {@code "Type:id"} (so is read a string of that form where
 * no type is declared); a class with a one-string constructor from a string; enums by constant name; an object of no
 * declared type and no {@code "_type"} becomes a map. Members that a
 * binding class does not have (the data service reads more than the project's code does) are kept
 * beside the object and read with the path.
 */
final class BindingJson {
   static final String BINDING_PACKAGE = "com.vmware.vim.binding.";

   /** Members without a place in their binding object, by object identity. */
   private final Map<Object, Map<String, Object>> extras = new IdentityHashMap<>();

   /** The binding class of a relative name; nested classes are written with dots too. */
   static Class<?> bindingClass(String relativeName) {
      String name = BINDING_PACKAGE + relativeName;
      while (true) {
         try {
            return Class.forName(name);
         } catch (ClassNotFoundException e) {
            int dot = name.lastIndexOf('.');
            if (dot < 0 || !Character.isUpperCase(name.charAt(name.lastIndexOf('.', dot - 1) + 1))) {
               throw new IllegalArgumentException("Unknown binding type " + relativeName, e);
            }
            name = name.substring(0, dot) + "$" + name.substring(dot + 1);
         }
      }
   }

   Object read(JsonNode node, Type type) {
      if (node == null || node.isNull()) {
         return null;
      }
      Class<?> cls = rawClass(type);
      if (node.isObject() && node.has("_type")) {
         cls = bindingClass(node.get("_type").asText());
      }
      if (cls.isArray()) {
         Class<?> element = cls.getComponentType();
         Object array = Array.newInstance(element, node.size());
         for (int i = 0; i < node.size(); i++) {
            Array.set(array, i, read(node.get(i), element));
         }
         return array;
      }
      if (List.class.isAssignableFrom(cls)) {
         List<Object> list = new ArrayList<>();
         for (JsonNode item : node) {
            list.add(read(item, Object.class));
         }
         return list;
      }
      if (cls == String.class) {
         return node.asText();
      }
      if (cls == int.class || cls == Integer.class) {
         return node.asInt();
      }
      if (cls == long.class || cls == Long.class) {
         return node.asLong();
      }
      if (cls == short.class || cls == Short.class) {
         return (short) node.asInt();
      }
      if (cls == boolean.class || cls == Boolean.class) {
         return node.asBoolean();
      }
      if (cls == double.class || cls == Double.class) {
         return node.asDouble();
      }
      if (cls == float.class || cls == Float.class) {
         return (float) node.asDouble();
      }
      if (cls == byte.class || cls == Byte.class) {
         return (byte) node.asInt();
      }
      if (cls.isEnum()) {
         return enumConstant(cls, node.asText());
      }
      if (Calendar.class.isAssignableFrom(cls)) {
         return GregorianCalendar.from(ZonedDateTime.parse(node.asText()));
      }
      if (cls == ManagedObjectReference.class) {
         return moRef(node.asText());
      }
      if (cls == Object.class) {
         if (node.isTextual()) {
            return textOrRef(node.asText());
         }
         if (node.isBoolean()) {
            return node.asBoolean();
         }
         if (node.isIntegralNumber()) {
            return node.canConvertToInt() ? node.asInt() : node.asLong();
         }
         if (node.isNumber()) {
            return node.asDouble();
         }
         if (node.isArray()) {
            Object[] items = (Object[]) read(node, Object[].class);
            boolean refs = items.length > 0;
            for (Object item : items) {
               refs &= item instanceof ManagedObjectReference;
            }
            return refs ? Arrays.copyOf(items, items.length, ManagedObjectReference[].class) : items;
         }
         Map<String, Object> map = new LinkedHashMap<>();
         Iterator<Map.Entry<String, JsonNode>> members = node.fields();
         while (members.hasNext()) {
            Map.Entry<String, JsonNode> m = members.next();
            map.put(m.getKey(), read(m.getValue(), Object.class));
         }
         return map;
      }
      if (node.isTextual()) {
         try {
            return cls.getConstructor(String.class).newInstance(node.asText());
         } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make a " + cls.getName() + " of " + node, e);
         }
      }
      return readBean(node, cls);
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   static Object enumConstant(Class<?> cls, String name) {
      return Enum.valueOf((Class<? extends Enum>) cls, name);
   }

   /** A string of no declared type: a reference when it reads {@code "ManagedType:id"}. */
   private static Object textOrRef(String text) {
      int colon = text.indexOf(':');
      if (colon > 0 && text.indexOf(' ') < 0) {
         Class<?> type = Dispatcher.bindingInterface(text.substring(0, colon));
         if (type != null && ManagedObject.class.isAssignableFrom(type)) {
            return moRef(text);
         }
      }
      return text;
   }

   /** Builds a reference from its {@code "Type:id"} form. */
   static ManagedObjectReference moRef(String typeAndId) {
      int colon = typeAndId.indexOf(':');
      if (colon < 0) {
         throw new IllegalArgumentException("Reference is not Type:id: " + typeAndId);
      }
      return new ManagedObjectReference(typeAndId.substring(0, colon), typeAndId.substring(colon + 1));
   }

   private Object readBean(JsonNode node, Class<?> cls) {
      Object bean;
      try {
         bean = cls.getConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot create " + cls.getName(), e);
      }
      Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
      while (fields.hasNext()) {
         Map.Entry<String, JsonNode> f = fields.next();
         if (!f.getKey().equals("_type")) {
            set(bean, f.getKey(), f.getValue());
         }
      }
      return bean;
   }

   private void set(Object bean, String name, JsonNode value) {
      Method setter = setter(bean.getClass(), name);
      try {
         if (setter != null) {
            setter.invoke(bean, read(value, setter.getGenericParameterTypes()[0]));
            return;
         }
         Field field = bean.getClass().getField(name);
         field.set(bean, read(value, field.getGenericType()));
      } catch (NoSuchFieldException e) {
         extra(bean, name, read(value, Object.class));
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot set " + bean.getClass().getName() + "." + name, e);
      }
   }

   private static Method setter(Class<?> cls, String name) {
      String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
      for (Method m : cls.getMethods()) {
         if (m.getName().equals(setterName) && m.getParameterCount() == 1
               && !Modifier.isStatic(m.getModifiers())) {
            return m;
         }
      }
      return null;
   }

   private static Class<?> rawClass(Type type) {
      if (type instanceof Class) {
         return (Class<?>) type;
      }
      if (type instanceof ParameterizedType) {
         return (Class<?>) ((ParameterizedType) type).getRawType();
      }
      return Object.class;
   }

   /** Sets a member that the object's binding class does not have. */
   void extra(Object bean, String name, Object value) {
      extras.computeIfAbsent(bean, b -> new HashMap<>()).put(name, value);
   }

   /** Reads one property of a data object: its getter, {@code is} getter, public field or extra. */
   Object property(Object bean, String name) {
      if (bean instanceof Map) {
         return ((Map<?, ?>) bean).get(name);
      }
      String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
      for (String prefix : new String[] { "get", "is" }) {
         try {
            Method m = bean.getClass().getMethod(prefix + cap);
            return m.invoke(bean);
         } catch (NoSuchMethodException e) {
            // try the next form
         } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
         }
      }
      try {
         return bean.getClass().getField(name).get(bean);
      } catch (NoSuchFieldException e) {
         Map<String, Object> more = extras.get(bean);
         if (more == null || !more.containsKey(name)) {
            throw new IllegalArgumentException(bean.getClass().getName() + " has no property " + name);
         }
         return more.get(name);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Walks a dotted path ({@code "runtime.powerState"}) from a value; null on the way gives null. */
   Object path(Object value, String[] segments, int from) {
      for (int i = from; i < segments.length && value != null; i++) {
         value = property(value, segments[i]);
      }
      return value;
   }

   /** The declared type of a managed object's property, from its getter on the binding interface. */
   static Type declaredType(String api, String moType, String property) {
      Class<?> iface = Dispatcher.bindingInterface(api, moType);
      if (iface == null) {
         return Object.class;
      }
      String getter = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
      for (Method m : iface.getMethods()) {
         if (m.getName().equals(getter) && m.getParameterCount() == 0) {
            return m.getGenericReturnType();
         }
         // the asynchronous form, getXxx(Future<T>)
         if (m.getName().equals(getter) && m.getParameterCount() == 1
               && m.getGenericParameterTypes()[0] instanceof ParameterizedType) {
            return ((ParameterizedType) m.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
         }
      }
      return Object.class;
   }
}
