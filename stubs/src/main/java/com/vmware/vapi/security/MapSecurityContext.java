/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.security;

import com.vmware.vapi.core.ExecutionContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A security context made of properties. The scheme id is under {@value #AUTHN_SCHEME_ID}; the
 * schemes' own properties are "sessionId" (session_id), "userName" and "password" (user_pass),
 * "samlToken" and "privateKey" (SAML tokens).
 */
public class MapSecurityContext implements ExecutionContext.SecurityContext {
    public static final String AUTHN_SCHEME_ID = "authn_scheme_id";
    private final Map<String, Object> properties;

    public MapSecurityContext(Map<String, Object> properties) {
        this.properties = new HashMap<>(properties);
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public Map<String, Object> getAllProperties() {
        return Collections.unmodifiableMap(properties);
    }

    protected void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
