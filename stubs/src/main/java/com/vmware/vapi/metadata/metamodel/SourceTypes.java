/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.metamodel;

import com.vmware.vapi.metadata.SourceCreateSpec;

public interface SourceTypes {

    /**
     * A new metamodel metadata source: a file by path, or a remote provider by address.
     */
    public static final class CreateSpec extends SourceCreateSpec {
    }
}
