/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.convert.ConverterException;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.data.BlobValue;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.SecretValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * The one reflective converter between binding objects and data values.
 * <ul>
 * <li>null -> unset OptionalValue; a DataValue stays as it is;</li>
 * <li>String -> StringValue; boolean -> BooleanValue; integral numbers -> IntegerValue; float and
 * double -> DoubleValue; char[] -> SecretValue; byte[] -> BlobValue; URI/URL -> StringValue;
 * Calendar/Date -> StringValue in ISO-8601 UTC ("2020-01-31T10:00:00Z");</li>
 * <li>Java enums and enum-like classes (a static valueOf(String) and a name()) -> StringValue of
 * the name;</li>
 * <li>List/Set/array -> ListValue; Map -> ListValue of structures with fields "key" and "value";</li>
 * <li>errors (ApiError) -> ErrorValue, other objects -> StructValue named by {@link Names}, one field
 * per getter/setter pair, named in snake case.</li>
 * </ul>
 * Back to Java the target type decides; an OptionalValue is unwrapped, a map may also be given
 * as a structure whose fields are the keys, and an ErrorValue becomes the error class its name gives.
 */
public class TypeConverterImpl implements TypeConverter {
    private static final String KEY = "key";
    private static final String VALUE = "value";

    public TypeConverterImpl() {
    }

    /** @param validate check structure types when converting with a StructType */
    public TypeConverterImpl(boolean validate) {
    }

    /** The structure name of a binding class, see {@link Names#structureName(Class)}. */
    public static String structureName(Class<?> clazz) {
        return Names.structureName(clazz);
    }

    @Override
    public DataValue convertToVapi(Object value) {
        if (value == null) {
            return new OptionalValue();
        }
        if (value instanceof DataValue) {
            return (DataValue) value;
        }
        if (value instanceof String) {
            return new StringValue((String) value);
        }
        if (value instanceof Boolean) {
            return BooleanValue.getInstance((Boolean) value);
        }
        if (value instanceof Double || value instanceof Float) {
            return new DoubleValue(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return new IntegerValue(((Number) value).longValue());
        }
        if (value instanceof char[]) {
            return new SecretValue((char[]) value);
        }
        if (value instanceof byte[]) {
            return new BlobValue((byte[]) value);
        }
        if (value instanceof URI || value instanceof URL) {
            return new StringValue(value.toString());
        }
        if (value instanceof Calendar) {
            return new StringValue(((Calendar) value).toInstant().toString());
        }
        if (value instanceof Date) {
            return new StringValue(((Date) value).toInstant().toString());
        }
        if (value instanceof Enum) {
            return new StringValue(((Enum<?>) value).name());
        }
        if (value instanceof Map) {
            ListValue entries = new ListValue();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                StructValue struct = new StructValue("");
                struct.setField(KEY, convertToVapi(entry.getKey()));
                struct.setField(VALUE, convertToVapi(entry.getValue()));
                entries.add(struct);
            }
            return entries;
        }
        if (value instanceof Collection) {
            ListValue list = new ListValue();
            for (Object element : (Collection<?>) value) {
                list.add(convertToVapi(element));
            }
            return list;
        }
        if (value.getClass().isArray()) {
            ListValue list = new ListValue();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(convertToVapi(Array.get(value, i)));
            }
            return list;
        }
        Method name = enumLikeName(value.getClass());
        if (name != null) {
            return new StringValue((String) invoke(name, value));
        }
        if (value instanceof Structure && ownDataValue(value.getClass())) {
            return ((Structure) value)._getDataValue();
        }
        String structName = Names.structureName(value.getClass());
        StructValue struct = value instanceof ApiError ? new ErrorValue(structName) : new StructValue(structName);
        for (Property property : properties(value.getClass())) {
            struct.setField(property.name, convertToVapi(invoke(property.getter, value)));
        }
        return struct;
    }

    @Override
    public Object convertToJava(DataValue value, com.vmware.vapi.bindings.type.Type bindingType) {
        if (bindingType instanceof StructType) {
            ((StructType) bindingType).validate(value);
            return convertToJava(value, ((StructType) bindingType).getBindingClass());
        }
        return convertToJava(value, Object.class);
    }

    @Override
    public Object convertToJava(DataValue value, Type javaType) {
        if (value instanceof OptionalValue) {
            value = ((OptionalValue) value).getValue();
        }
        Class<?> target = rawClass(javaType);
        if (value == null || value instanceof VoidValue) {
            return defaultValue(target);
        }
        try {
            return toJava(value, javaType, target);
        } catch (ConverterException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ConverterException("Cannot convert " + value + " to " + javaType + ": " + e, e);
        }
    }

    private Object toJava(DataValue value, Type javaType, Class<?> target) {
        if (DataValue.class.isAssignableFrom(target)) {
            if (target.isInstance(value)) {
                return value;
            }
            throw new ConverterException("Expected " + target.getSimpleName() + ", got " + value.getType());
        }
        if (target == Object.class) {
            return scalar(value);
        }
        if (target == String.class) {
            return text(value);
        }
        if (target == char[].class) {
            return value instanceof SecretValue ? ((SecretValue) value).getValue() : text(value).toCharArray();
        }
        if (target == byte[].class) {
            return value instanceof BlobValue ? ((BlobValue) value).getValue() : Base64.getDecoder().decode(text(value));
        }
        if (target == boolean.class || target == Boolean.class) {
            return value instanceof BooleanValue ? ((BooleanValue) value).getValue() : Boolean.parseBoolean(text(value));
        }
        if (target == long.class || target == Long.class) {
            return number(value).longValue();
        }
        if (target == int.class || target == Integer.class) {
            return number(value).intValue();
        }
        if (target == short.class || target == Short.class) {
            return number(value).shortValue();
        }
        if (target == byte.class || target == Byte.class) {
            return number(value).byteValue();
        }
        if (target == double.class || target == Double.class) {
            return number(value).doubleValue();
        }
        if (target == float.class || target == Float.class) {
            return number(value).floatValue();
        }
        if (target == URI.class) {
            return URI.create(text(value));
        }
        if (target == URL.class) {
            try {
                return new URL(text(value));
            } catch (java.net.MalformedURLException e) {
                throw new ConverterException("Invalid URL " + text(value), e);
            }
        }
        if (Calendar.class.isAssignableFrom(target)) {
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(Instant.parse(text(value)).toEpochMilli());
            return calendar;
        }
        if (target == Date.class) {
            return Date.from(Instant.parse(text(value)));
        }
        if (target.isEnum()) {
            return enumValue(target, text(value));
        }
        if (Map.class.isAssignableFrom(target)) {
            return toMap(value, typeArgument(javaType, 0), typeArgument(javaType, 1));
        }
        if (Collection.class.isAssignableFrom(target)) {
            Collection<Object> collection = Set.class.isAssignableFrom(target)
                    ? (SortedSet.class.isAssignableFrom(target) ? new TreeSet<>() : new LinkedHashSet<>())
                    : new ArrayList<>();
            for (DataValue element : list(value)) {
                collection.add(convertToJava(element, typeArgument(javaType, 0)));
            }
            return collection;
        }
        if (target.isArray()) {
            ListValue list = list(value);
            Object array = Array.newInstance(target.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, convertToJava(list.get(i), target.getComponentType()));
            }
            return array;
        }
        if (enumLikeName(target) != null) {
            return invoke(valueOf(target), null, text(value));
        }
        if (!(value instanceof StructValue)) {
            throw new ConverterException("Expected a structure for " + target.getName() + ", got " + value.getType());
        }
        StructValue struct = (StructValue) value;
        Class<?> concrete = value instanceof ErrorValue ? errorClass(struct.getName(), target) : target;
        Object object = newInstance(concrete);
        for (Property property : properties(concrete)) {
            if (struct.hasField(property.name)) {
                Type fieldType = property.setter.getGenericParameterTypes()[0];
                invoke(property.setter, object, convertToJava(struct.getField(property.name), fieldType));
            }
        }
        return object;
    }

    private Map<Object, Object> toMap(DataValue value, Type keyType, Type valueType) {
        Map<Object, Object> map = new LinkedHashMap<>();
        if (value instanceof StructValue) {
            for (Map.Entry<String, DataValue> field : ((StructValue) value).getFields().entrySet()) {
                map.put(convertToJava(new StringValue(field.getKey()), keyType),
                        convertToJava(field.getValue(), valueType));
            }
            return map;
        }
        for (DataValue element : list(value)) {
            StructValue entry = (StructValue) element;
            map.put(convertToJava(entry.getField(KEY), keyType), convertToJava(entry.getField(VALUE), valueType));
        }
        return map;
    }

    /** The class an error name gives (com.vmware.vapi.std.errors.not_found -> NotFound), if it fits the target. */
    private static Class<?> errorClass(String name, Class<?> target) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot > 0) {
            try {
                Class<?> named = Class.forName(name.substring(0, dot + 1) + Names.camelCase(name.substring(dot + 1)));
                if (target.isAssignableFrom(named)) {
                    return named;
                }
            } catch (ClassNotFoundException e) {
                // not a known error class: keep the target
            }
        }
        if (Modifier.isAbstract(target.getModifiers()) || !ApiError.class.isAssignableFrom(target)
                && target.isAssignableFrom(com.vmware.vapi.std.errors.Error.class)) {
            return com.vmware.vapi.std.errors.Error.class;
        }
        return target;
    }

    private static Object scalar(DataValue value) {
        switch (value.getType()) {
        case STRING:
            return ((StringValue) value).getValue();
        case BOOLEAN:
            return ((BooleanValue) value).getValue();
        case INTEGER:
            return ((IntegerValue) value).getValue();
        case DOUBLE:
            return ((DoubleValue) value).getValue();
        default:
            return value;
        }
    }

    private static String text(DataValue value) {
        if (value instanceof StringValue) {
            return ((StringValue) value).getValue();
        }
        if (value instanceof SecretValue) {
            return new String(((SecretValue) value).getValue());
        }
        Object scalar = scalar(value);
        if (scalar instanceof DataValue) {
            throw new ConverterException("Expected a string, got " + value.getType());
        }
        return String.valueOf(scalar);
    }

    private static Number number(DataValue value) {
        if (value instanceof IntegerValue) {
            return ((IntegerValue) value).getValue();
        }
        if (value instanceof DoubleValue) {
            return ((DoubleValue) value).getValue();
        }
        return Double.valueOf(text(value));
    }

    /** A lone value where a list is expected (a REST query parameter given once) is a list of one. */
    private static ListValue list(DataValue value) {
        if (!(value instanceof ListValue)) {
            ListValue one = new ListValue();
            one.add(value);
            return one;
        }
        return (ListValue) value;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object enumValue(Class<?> target, String name) {
        return Enum.valueOf((Class<? extends Enum>) target, name);
    }

    private static Object defaultValue(Class<?> target) {
        if (!target.isPrimitive()) {
            return null;
        }
        if (target == boolean.class) {
            return false;
        }
        if (target == char.class) {
            return '\0';
        }
        return toPrimitive(target);
    }

    private static Object toPrimitive(Class<?> target) {
        if (target == long.class) {
            return 0L;
        }
        if (target == double.class) {
            return 0d;
        }
        if (target == float.class) {
            return 0f;
        }
        if (target == short.class) {
            return (short) 0;
        }
        if (target == byte.class) {
            return (byte) 0;
        }
        return 0;
    }

    static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return Object.class;
    }

    static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        }
        return Object.class;
    }

    /** The name() of an enum-like class: one with a static valueOf(String) and an instance name(). */
    private static Method enumLikeName(Class<?> clazz) {
        if (valueOf(clazz) == null) {
            return null;
        }
        try {
            Method name = clazz.getMethod("name");
            return name.getReturnType() == String.class && !Modifier.isStatic(name.getModifiers()) ? name : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Method valueOf(Class<?> clazz) {
        try {
            Method valueOf = clazz.getMethod("valueOf", String.class);
            return Modifier.isStatic(valueOf.getModifiers()) ? valueOf : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Whether the class writes its own data value instead of relying on this converter. */
    private static boolean ownDataValue(Class<?> clazz) {
        try {
            return clazz.getMethod("_getDataValue").getDeclaringClass() != Structure.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ConverterException("Cannot create " + clazz.getName(), e);
        }
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new ConverterException("Call of " + method + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new ConverterException("Cannot call " + method, e);
        }
    }

    /** A getter/setter pair and its field name in snake case. */
    private static final class Property {
        final String name;
        final Method getter;
        final Method setter;

        Property(String name, Method getter, Method setter) {
            this.name = name;
            this.getter = getter;
            this.setter = setter;
        }
    }

    private static final Map<Class<?>, List<Property>> PROPERTIES = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The getter/setter pairs of a class, in the order of the fields that hold them (super classes
     * first), then any others by name; nothing from Throwable or Object.
     */
    private static List<Property> properties(Class<?> clazz) {
        return PROPERTIES.computeIfAbsent(clazz, TypeConverterImpl::findProperties);
    }

    private static List<Property> findProperties(Class<?> clazz) {
        Map<String, Method> getters = new java.util.TreeMap<>();
        Map<String, Method> setters = new java.util.HashMap<>();
        for (Method method : clazz.getMethods()) {
            Class<?> owner = method.getDeclaringClass();
            if (Modifier.isStatic(method.getModifiers()) || owner == Object.class
                    || owner.isAssignableFrom(ApiError.class)) {
                continue;
            }
            String name = method.getName();
            if (method.getParameterCount() == 0 && method.getReturnType() != void.class) {
                if (name.startsWith("get") && name.length() > 3) {
                    getters.put(decapitalize(name.substring(3)), method);
                } else if (name.startsWith("is") && name.length() > 2
                        && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                    getters.put(decapitalize(name.substring(2)), method);
                }
            } else if (method.getParameterCount() == 1 && name.startsWith("set") && name.length() > 3) {
                setters.put(decapitalize(name.substring(3)), method);
            }
        }
        List<String> order = new ArrayList<>();
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && getters.containsKey(field.getName())
                        && !order.contains(field.getName())) {
                    order.add(field.getName());
                }
            }
        }
        for (String name : getters.keySet()) {
            if (!order.contains(name)) {
                order.add(name);
            }
        }
        List<Property> properties = new ArrayList<>();
        for (String name : order) {
            Method setter = setters.get(name);
            if (setter != null) {
                properties.add(new Property(Names.snakeCase(name), getters.get(name), setter));
            }
        }
        return properties;
    }

    private static String decapitalize(String name) {
        if (name.length() > 1 && Character.isUpperCase(name.charAt(1)) && Character.isUpperCase(name.charAt(0))) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
