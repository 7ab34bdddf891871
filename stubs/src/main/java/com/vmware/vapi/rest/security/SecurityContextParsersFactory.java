/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.security;

import com.vmware.vapi.core.MethodIdentifier;

import java.util.List;

/**
 * The security context parsers to try, in order, for an operation.
 */
public interface SecurityContextParsersFactory {

   List<SecurityContextParser> create(MethodIdentifier methodIdentifier);
}
