/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.std.errors;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.internal.bindings.Names;

import java.util.Collections;

/** Types of the standard errors the project names. */
public final class StructDefinitions {
    public static final StructType unauthenticated = new StructType(
            Names.structureName(Unauthenticated.class), Collections.emptyMap(), Unauthenticated.class,
            null, false, null, null, null, null);

    private StructDefinitions() {
    }
}
