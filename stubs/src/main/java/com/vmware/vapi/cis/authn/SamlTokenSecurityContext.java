/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.security.MapSecurityContext;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.Collections;

/**
 * Security context of a SAML token: "samlToken" holds the token, "privateKey" the key that signs
 * for a holder-of-key token, and "security_processor_metadata" a map with "saml_token". With a key
 * the scheme is saml_hok_token, without one saml_bearer_token.
 */
public class SamlTokenSecurityContext extends MapSecurityContext {

    public SamlTokenSecurityContext(SamlToken token) {
        this(token, null);
    }

    public SamlTokenSecurityContext(SamlToken token, PrivateKey privateKey) {
        super(Collections.<String, Object>singletonMap(AUTHN_SCHEME_ID,
                privateKey == null ? SecurityContextFactory.SAML_BEARER : SecurityContextFactory.SAML_HOK));
        setProperty(SecurityContextFactory.SAML_TOKEN, token);
        setProperty(SecurityContextFactory.PROCESSOR_METADATA, Collections.singletonMap("saml_token", token));
        if (privateKey != null) {
            setProperty(SecurityContextFactory.PRIVATE_KEY, privateKey);
        }
    }
}
