/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.security;

import com.vmware.vapi.core.ExecutionContext;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the caller's credentials from a REST request.
 */
public interface SecurityContextParser {

   /**
    * The security context of the request, or null when its credentials are not valid.
    */
   ExecutionContext.SecurityContext buildSecurityContext(HttpServletRequest request);

   boolean canHandle(HttpServletRequest request);
}
