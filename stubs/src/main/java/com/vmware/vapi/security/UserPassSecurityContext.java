/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.security;

import java.util.Collections;

/** Security context of the user_pass scheme. */
public class UserPassSecurityContext extends MapSecurityContext {
    public static final String SCHEME_ID = "com.vmware.vapi.std.security.user_pass";
    public static final String USER = "userName";
    public static final String PASSWORD = "password";

    public UserPassSecurityContext(String user, char[] password) {
        super(Collections.<String, Object>singletonMap(AUTHN_SCHEME_ID, SCHEME_ID));
        setProperty(USER, user);
        setProperty(PASSWORD, password);
    }

    public String getUser() {
        return (String) getProperty(USER);
    }

    public char[] getPassword() {
        return (char[]) getProperty(PASSWORD);
    }
}
