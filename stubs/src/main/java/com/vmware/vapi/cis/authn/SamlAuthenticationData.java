/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.Map;

/** The SAML token and private key a security context carries. */
public final class SamlAuthenticationData {
    private final SamlToken samlToken;
    private final PrivateKey privateKey;

    private SamlAuthenticationData(SamlToken samlToken, PrivateKey privateKey) {
        this.samlToken = samlToken;
        this.privateKey = privateKey;
    }

    /**
     * Reads the token from "samlToken" or from "saml_token" in "security_processor_metadata"
     * (null if it is only serialized text), and the key from "privateKey".
     */
    public static SamlAuthenticationData createInstance(SecurityContext ctx) {
        Object token = ctx.getProperty(SecurityContextFactory.SAML_TOKEN);
        Object metadata = ctx.getProperty(SecurityContextFactory.PROCESSOR_METADATA);
        if (!(token instanceof SamlToken) && metadata instanceof Map) {
            token = ((Map<?, ?>) metadata).get("saml_token");
        }
        Object key = ctx.getProperty(SecurityContextFactory.PRIVATE_KEY);
        return new SamlAuthenticationData(token instanceof SamlToken ? (SamlToken) token : null,
                key instanceof PrivateKey ? (PrivateKey) key : null);
    }

    public SamlToken getSamlToken() {
        return samlToken;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
