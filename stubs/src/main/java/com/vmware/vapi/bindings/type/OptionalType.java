/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings.type;

public class OptionalType implements Type {
    private final Type elementType;

    public OptionalType(Type elementType) {
        this.elementType = elementType;
    }

    public Type getElementType() {
        return elementType;
    }
}
