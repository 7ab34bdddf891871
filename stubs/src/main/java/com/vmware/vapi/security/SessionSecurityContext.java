/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.security;

import java.util.Collections;

/** Security context of the session_id scheme. */
public class SessionSecurityContext extends MapSecurityContext {
    public static final String SCHEME_ID = "com.vmware.vapi.std.security.session_id";
    public static final String SESSION_ID = "sessionId";

    public SessionSecurityContext(char[] sessionId) {
        super(Collections.<String, Object>singletonMap(AUTHN_SCHEME_ID, SCHEME_ID));
        setProperty(SESSION_ID, sessionId);
    }

    public char[] getSessionId() {
        return (char[]) getProperty(SESSION_ID);
    }
}
