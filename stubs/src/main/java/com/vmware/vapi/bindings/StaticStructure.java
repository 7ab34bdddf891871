/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.type.StructType;

/** A structure whose type is known when compiled. */
public interface StaticStructure extends Structure {

    StructType _getType();
}
