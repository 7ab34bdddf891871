/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.metamodel;

/** The type of a field: built in, user defined or generic. */
public class Type {
    /** Kinds of types. */
    public enum Category {
        BUILTIN, USER_DEFINED, GENERIC
    }

    /** Types built into the API. */
    public enum BuiltinType {
        VOID, BOOLEAN, LONG, DOUBLE, STRING, BINARY, SECRET, DATE_TIME, ID, URI, ANY_ERROR, DYNAMIC_STRUCTURE, OPAQUE
    }

    private Category category;
    private BuiltinType builtinType;
    private GenericInstantiation genericInstantiation;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public BuiltinType getBuiltinType() {
        return builtinType;
    }

    public void setBuiltinType(BuiltinType builtinType) {
        this.builtinType = builtinType;
    }

    public GenericInstantiation getGenericInstantiation() {
        return genericInstantiation;
    }

    public void setGenericInstantiation(GenericInstantiation genericInstantiation) {
        this.genericInstantiation = genericInstantiation;
    }
}
