/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings.type;

public class SetType implements Type {
    private final Type elementType;

    public SetType(Type elementType) {
        this.elementType = elementType;
    }

    public Type getElementType() {
        return elementType;
    }
}
