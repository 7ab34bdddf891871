/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.data;

/**
 * A value of the API's data model. The one JSON form of every value is written and read by
 * {@link DataValueJson}.
 */
public abstract class DataValue {

    /** Kinds of data values. */
    public enum DataType {
        VOID, BOOLEAN, INTEGER, DOUBLE, STRING, SECRET, BLOB, LIST, STRUCTURE, ERROR, OPTIONAL
    }

    public abstract DataType getType();

    @Override
    public String toString() {
        return DataValueJson.toJson(this);
    }
}
