/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.core;

import java.util.Collections;
import java.util.Set;

/** A service and the operations it offers. */
public final class InterfaceDefinition {
    private final InterfaceIdentifier identifier;
    private final Set<MethodIdentifier> methodIdentifiers;

    public InterfaceDefinition(InterfaceIdentifier identifier, Set<MethodIdentifier> methodIdentifiers) {
        this.identifier = identifier;
        this.methodIdentifiers = Collections.unmodifiableSet(methodIdentifiers);
    }

    public InterfaceIdentifier getIdentifier() {
        return identifier;
    }

    public Set<MethodIdentifier> getMethodIdentifiers() {
        return methodIdentifiers;
    }
}
