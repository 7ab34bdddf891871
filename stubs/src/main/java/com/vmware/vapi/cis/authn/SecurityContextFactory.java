/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vapi.security.MapSecurityContext;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.security.UserPassSecurityContext;

import java.util.Map;

/** Makes and reads the security contexts of the authentication schemes. */
public final class SecurityContextFactory {

    private SecurityContextFactory() {
    }

    public static SecurityContext createDefaultSecurityContext(Map<String, Object> properties) {
        return new MapSecurityContext(properties);
    }

    public static SessionSecurityContext createSessionSecurityContext(char[] sessionId) {
        return new SessionSecurityContext(sessionId);
    }

    public static UserPassSecurityContext createUserPassSecurityContext(String user, char[] password) {
        return new UserPassSecurityContext(user, password);
    }

    /** The session context in ctx, or null if ctx is not of the session_id scheme. */
    public static SessionSecurityContext parseSessionSecurityContext(SecurityContext ctx) {
        if (ctx == null || !SessionSecurityContext.SCHEME_ID.equals(ctx.getProperty(MapSecurityContext.AUTHN_SCHEME_ID))) {
            return null;
        }
        Object id = ctx.getProperty(SessionSecurityContext.SESSION_ID);
        return id == null ? null : new SessionSecurityContext(chars(id));
    }

    /** The user and password in ctx, or null if ctx is not of the user_pass scheme. */
    public static UserPassSecurityContext parseUserPassSecurityContext(SecurityContext ctx) {
        if (ctx == null || !UserPassSecurityContext.SCHEME_ID.equals(ctx.getProperty(MapSecurityContext.AUTHN_SCHEME_ID))) {
            return null;
        }
        Object user = ctx.getProperty(UserPassSecurityContext.USER);
        Object password = ctx.getProperty(UserPassSecurityContext.PASSWORD);
        return new UserPassSecurityContext(user == null ? null : user.toString(),
                password == null ? null : chars(password));
    }

    private static char[] chars(Object value) {
        return value instanceof char[] ? (char[]) value : value.toString().toCharArray();
    }
}
