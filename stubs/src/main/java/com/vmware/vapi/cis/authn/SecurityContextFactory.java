/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vapi.security.MapSecurityContext;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.security.UserPassSecurityContext;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

/** Makes and reads the security contexts of the authentication schemes. */
public final class SecurityContextFactory {

    static final String SAML_BEARER = "com.vmware.vapi.std.security.saml_bearer_token";
    static final String SAML_HOK = "com.vmware.vapi.std.security.saml_hok_token";
    static final String SAML_TOKEN = "samlToken";
    static final String PRIVATE_KEY = "privateKey";
    static final String PROCESSOR_METADATA = "security_processor_metadata";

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

    /**
     * A SAML context of a serialized token: "samlToken" holds the token text, "privateKey" the
     * key; with a key the scheme is saml_hok_token, without one saml_bearer_token.
     */
    public static SecurityContext createSamlSecurityCtx(String token, PrivateKey privateKey) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(MapSecurityContext.AUTHN_SCHEME_ID, privateKey == null ? SAML_BEARER : SAML_HOK);
        properties.put(SAML_TOKEN, token);
        if (privateKey != null) {
            properties.put(PRIVATE_KEY, privateKey);
        }
        return new MapSecurityContext(properties);
    }

    public static SecurityContext createSamlSecurityContext(SamlToken token, PrivateKey privateKey) {
        return new SamlTokenSecurityContext(token, privateKey);
    }

    /** The SAML token and key in ctx, or null if ctx is not of a SAML token scheme. */
    public static SamlAuthenticationData parseSamlSecurityContext(SecurityContext ctx) {
        if (ctx == null) {
            return null;
        }
        Object scheme = ctx.getProperty(MapSecurityContext.AUTHN_SCHEME_ID);
        if (!SAML_BEARER.equals(scheme) && !SAML_HOK.equals(scheme)) {
            return null;
        }
        return SamlAuthenticationData.createInstance(ctx);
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
