/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;

/** Settings of the stubs a StubFactory makes: the security context sent with every call. */
public class StubConfiguration {
    private SecurityContext securityContext;

    public StubConfiguration() {
    }

    public StubConfiguration(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    public void setSecurityContext(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }
}
