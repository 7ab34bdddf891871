/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.data;

import com.vmware.vapi.CoreException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A named structure of fields, kept in the order they were set. */
public class StructValue extends DataValue {
    private final String name;
    private final Map<String, DataValue> fields = new LinkedHashMap<>();

    public StructValue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<String> getFieldNames() {
        return Collections.unmodifiableSet(fields.keySet());
    }

    public Map<String, DataValue> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    public boolean hasField(String field) {
        return fields.containsKey(field);
    }

    /** @throws CoreException if the field is missing */
    public DataValue getField(String field) {
        DataValue value = fields.get(field);
        if (value == null) {
            throw new CoreException("Structure " + name + " has no field " + field);
        }
        return value;
    }

    public void setField(String field, DataValue value) {
        fields.put(field, value);
    }

    public void setField(String field, String value) {
        setField(field, new StringValue(value));
    }

    public void setField(String field, long value) {
        setField(field, new IntegerValue(value));
    }

    public void setField(String field, boolean value) {
        setField(field, BooleanValue.getInstance(value));
    }

    public void setOptionalField(String field, String value) {
        setField(field, new OptionalValue(value));
    }

    public void setOptionalField(String field, DataValue value) {
        setField(field, new OptionalValue(value));
    }

    public String getString(String field) {
        return ((StringValue) unwrap(getField(field))).getValue();
    }

    public long getInteger(String field) {
        return ((IntegerValue) unwrap(getField(field))).getValue();
    }

    public boolean getBoolean(String field) {
        return ((BooleanValue) unwrap(getField(field))).getValue();
    }

    public StructValue getStruct(String field) {
        return (StructValue) unwrap(getField(field));
    }

    public ListValue getList(String field) {
        return (ListValue) unwrap(getField(field));
    }

    /** The field as an optional; a plain value is wrapped as a set optional. */
    public OptionalValue getOptional(String field) {
        DataValue value = getField(field);
        return value instanceof OptionalValue ? (OptionalValue) value : new OptionalValue(value);
    }

    private static DataValue unwrap(DataValue value) {
        return value instanceof OptionalValue ? ((OptionalValue) value).getValue() : value;
    }

    /** A shallow copy with the same name and fields. */
    public StructValue copy() {
        StructValue copy = newInstance(name);
        copy.fields.putAll(fields);
        return copy;
    }

    protected StructValue newInstance(String name) {
        return new StructValue(name);
    }

    @Override
    public DataType getType() {
        return DataType.STRUCTURE;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass()
                && java.util.Objects.equals(((StructValue) o).name, name)
                && ((StructValue) o).fields.equals(fields);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, fields);
    }
}
