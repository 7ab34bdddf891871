/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.data.DataValue;

/** Converts between binding objects and data values. */
public interface TypeConverter {

    DataValue convertToVapi(Object value);

    Object convertToJava(DataValue value, java.lang.reflect.Type javaType);

    Object convertToJava(DataValue value, com.vmware.vapi.bindings.type.Type bindingType);
}
