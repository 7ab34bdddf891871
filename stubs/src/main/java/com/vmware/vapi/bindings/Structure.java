/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings;

import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.BindingsUtil;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;

import java.util.Collections;
import java.util.Set;

/**
 * A binding structure. The defaults work on any plain class with getters and setters through the
 * one reflective converter; classes with dynamic fields override them.
 */
public interface Structure {

    default StructValue _getDataValue() {
        return (StructValue) new TypeConverterImpl().convertToVapi(this);
    }

    default void _validate() {
    }

    default boolean _hasTypeNameOf(Class<? extends Structure> clazz) {
        return BindingsUtil.hasTypeNameOf(_getDataValue(), clazz);
    }

    default <T extends Structure> T _convertTo(Class<T> clazz) {
        return clazz.cast(BindingsUtil.convertTo(this, clazz));
    }

    default void _setDynamicField(String fieldName, DataValue value) {
        throw new BindingsException("The structure has no dynamic fields: " + fieldName);
    }

    default DataValue _getDynamicField(String fieldName) {
        throw new BindingsException("The structure doesn't contain dynamic field with name " + fieldName);
    }

    default Set<String> _getDynamicFieldNames() {
        return Collections.emptySet();
    }

    default String _getCanonicalName() {
        return TypeConverterImpl.structureName(getClass());
    }
}
