package com.vmware.vapi.endpoint.cis.auth;

import com.vmware.vim.sso.client.SamlToken;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementations read the SAML token from an HTTP request and return it once verified.
 */
public interface RestAuthVerifier {

    /**
     * Verifies the SAML token carried by the request.
     *
     * @return token Token.
     * @throws IOException
     */
    SamlToken verifySamlToken(final HttpServletRequest request) throws IOException;

}
