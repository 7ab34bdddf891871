package com.vmware.vapi.endpoint.sso.context;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.internal.security.SecurityUtil;
import com.vmware.vim.sso.client.SamlToken;

import java.util.Map;

/**
 * This class provides utility methods for extracting SSO tokens
 * from Security Contexts constructed during authentication.
 */
public class SamlTokenExtractor {

    private static final Logger LOGGER = Logger.get(SamlTokenExtractor.class);

    /**
     * This util method attempts to retrieve a SamlToken object from a Security Context.
     *
     * @param security the security context from which we need to fetch the SAMLToken
     * @return SamlToken if one is present or null otherwise
     */
    public SamlToken getSamlToken(SecurityContext security) {

        if (security == null) {
            LOGGER.trace("SecurtiyContext is null");
            return null;
        }

        // Request metadata is read from this property. If narrowType yields no Map, no token is
        // returned.
        Object metadata = security.getProperty("security_processor_metadata");

        @SuppressWarnings("unchecked")
        Map<String, Object> requestData =
                (Map<String, Object>) SecurityUtil.narrowType(metadata,
                        Map.class);

        if (null == requestData) {
            LOGGER.trace("requestData is null");
            return null;
        }

        // A recorded parse error takes precedence: null is returned even when a token is also
        // present.
        Object samlErrorObject = requestData.get("saml_error");

        if (null != samlErrorObject) {
            // Exceptions are logged with their stack trace; any other error object only through
            // its string form.
            if (samlErrorObject instanceof Exception) {
                Exception samlError = (Exception) samlErrorObject;
                LOGGER.error(samlError, "Cannot complete login attempt due to runtime SAML parsing error.");
            } else {
                LOGGER.error("Error parsing the SAML token for login attempt - {0}.", samlErrorObject);
            }
            return null;
        }

        // The cast applies to narrowType's result, so a missing entry yields null.
        SamlToken samlToken = (SamlToken) SecurityUtil.narrowType(
                requestData.get("saml_token"), SamlToken.class);
        return samlToken;
    }
}
