/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.security;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;

import java.util.List;

/** Checks the security context of calls that use one of its authentication schemes. */
public interface AuthenticationHandler {

    void authenticate(ExecutionContext.SecurityContext ctx, AsyncHandle<AuthenticationResult> asyncHandle);

    List<String> supportedAuthenticationSchemes();

    /** Who the caller is. */
    interface AuthenticationResult {
        PrincipalId getUser();

        List<PrincipalId> getGroups();
    }
}
