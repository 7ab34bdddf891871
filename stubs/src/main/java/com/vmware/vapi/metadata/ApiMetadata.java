/* Stand-in for the maker's API runtime (API metadata): only what this project calls. */
package com.vmware.vapi.metadata;

import java.util.Map;
import java.util.Set;

/**
 * Reads the metadata of the API's components.
 */
public interface ApiMetadata {

   /**
    * The metadata of the named components, or of all components when {@code components} is
    * null, keyed by component id.
    */
   Map<String, ComponentInfoResult> getComponentInfo(Set<String> components);

   /**
    * The fingerprints of the named components, or of all when {@code components} is null.
    */
   Map<String, FingerprintResult> getFingerprint(Set<String> components);
}
