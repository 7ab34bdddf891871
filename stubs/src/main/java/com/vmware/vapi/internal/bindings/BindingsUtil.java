/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StructValue;

/** Helpers for hand-written binding structures, all through the one converter. */
public final class BindingsUtil {
    private static final TypeConverter CONVERTER = new TypeConverterImpl();

    private BindingsUtil() {
    }

    /** The value as data value; a value of an optional field is wrapped in an OptionalValue. */
    public static DataValue toDataValue(Object value, Type type) {
        DataValue data = CONVERTER.convertToVapi(value);
        if (type instanceof OptionalType && !(data instanceof OptionalValue)) {
            return new OptionalValue(data);
        }
        return data;
    }

    public static boolean hasTypeNameOf(StructValue value, Class<? extends Structure> clazz) {
        return value != null && Names.structureName(clazz).equals(value.getName());
    }

    /** A structure converted into another binding class through its data value. */
    public static Object convertTo(Structure structure, Class<?> clazz) {
        return CONVERTER.convertToJava(structure._getDataValue(), clazz);
    }

    public static String convertToString(Structure structure, StructValue dynamicFields) {
        return structure._getDataValue().toString();
    }

    public static boolean areEqual(Structure structure, Object other) {
        return other instanceof Structure && other.getClass() == structure.getClass()
                && structure._getDataValue().equals(((Structure) other)._getDataValue());
    }

    public static int computeHashCode(Structure structure) {
        return structure._getDataValue().hashCode();
    }
}
