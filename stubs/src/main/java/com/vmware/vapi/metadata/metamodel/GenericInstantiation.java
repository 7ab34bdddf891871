/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.metamodel;

/** A generic type (list, optional, set, map) with its element types. */
public class GenericInstantiation {
    /** The generic types. */
    public enum GenericType {
        LIST, MAP, OPTIONAL, SET
    }

    private GenericType genericType;
    private Type elementType;
    private Type mapKeyType;
    private Type mapValueType;

    public GenericType getGenericType() {
        return genericType;
    }

    public void setGenericType(GenericType genericType) {
        this.genericType = genericType;
    }

    public Type getElementType() {
        return elementType;
    }

    public void setElementType(Type elementType) {
        this.elementType = elementType;
    }

    public Type getMapKeyType() {
        return mapKeyType;
    }

    public void setMapKeyType(Type mapKeyType) {
        this.mapKeyType = mapKeyType;
    }

    public Type getMapValueType() {
        return mapValueType;
    }

    public void setMapValueType(Type mapValueType) {
        this.mapValueType = mapValueType;
    }
}
