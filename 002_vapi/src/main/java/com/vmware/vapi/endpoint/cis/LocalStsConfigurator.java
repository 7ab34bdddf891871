/*
 * Acquires SAML tokens from a security token service by certificate and turns client exceptions
 * into the endpoint's configuration exceptions. Token lifespans, settings and SSO handling pass
 * unchanged to the base configurator.
 */
package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.ServerException;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.props.EndpointInstanceSettings;
import com.vmware.vapi.endpoint.sso.context.SsoUtil;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.RequestExpiredException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.ServerSecurityException;
import com.vmware.vim.sso.client.exception.TimeSynchronizationException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

public class LocalStsConfigurator extends AbstractStsConfigurator {

    private final static Logger LOGGER = Logger
            .get(AbstractStsConfigurator.class);

    public LocalStsConfigurator(int minimalTokenLifeSpan,
            int requestedTokenLifeSpan, EndpointInstanceSettings epSettings,
            SsoUtil ssoUtil) throws ConfigurationException {
        // Forwards the token lifespans, endpoint settings and SSO utility to the base constructor.
        super(minimalTokenLifeSpan, requestedTokenLifeSpan, epSettings,
                ssoUtil);

    }

    @Override
    protected SamlToken createToken(SecurityTokenService sts)
            throws ConfigurationException {
        try {
            // The token spec comes from the base class's createTokenSpec.
            return sts.acquireTokenByCertificate(createTokenSpec());
        } catch (com.vmware.vim.sso.client.exception.InternalError
                | InvalidTokenException | TimeSynchronizationException
                | RequestExpiredException
                | ServerCommunicationException
                | CertificateValidationException
                | ServerSecurityException e) {
            // These internal, token, clock, expiry, communication, certificate and security
            // failures become a ServerException that carries the cause, and they are logged only
            // at debug level.
            LOGGER.debug(e, "Failed to acquire token by certificate.");
            throw new ServerException("Server error acquiring token", e);
        } catch (TokenRequestRejectedException e) {
            // A rejected request is logged as a warning and becomes a plain
            // ConfigurationException, which keeps it apart from the server-side failures above.
            LOGGER.warn(e, "Error in request to acquire token.");
            throw new ConfigurationException(e);
        }
    }

}
