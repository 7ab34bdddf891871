/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.dispatch;

import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.rest.metadata.RestMethodMetadata;

import java.util.List;

/**
 * Decides whether an operation gets REST routes, and which.
 */
public interface MappingRule {

   boolean match(OperationInfo methodInfo);

   List<RestMethodMetadata> buildRestMethodMetadata(OperationInfo methodInfo);
}
