/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.security;

/** A user or group: name and domain. */
public final class PrincipalId {
    private final String name;
    private final String domain;

    public PrincipalId(String name, String domain) {
        this.name = name;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return domain == null ? name : name + "@" + domain;
    }
}
