package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.ServerException;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.props.EndpointInstanceSettings;
import com.vmware.vapi.endpoint.sso.SsoSettings;
import com.vmware.vapi.endpoint.sso.context.SsoUtil;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.RequestExpiredException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.ServerSecurityException;
import com.vmware.vim.sso.client.exception.TimeSynchronizationException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.Validate;

/**
 * Provides handling for creation and refresh of {@link SecurityTokenService}
 * clients and the tokens they obtain from remote endpoint. Encapsulates the token lifetime management. Allows subclass
 * customization of the token obtaining process.
 *
 */
public abstract class AbstractStsConfigurator {

    /**
     * No setters, so the endpoint, client and token stay as given at construction.
     */
    public static class ConnectedSts {

        private SsoSettings endpoint;

        private SecurityTokenService sts;

        private SamlToken token;

        public ConnectedSts(SsoSettings endpoint, SecurityTokenService sts, SamlToken token) {
            this.endpoint = endpoint;
            this.sts = sts;
            this.token = token;
        }

        /**
         * @return The settings of the endpoint that produces the {@link #getSts()} object
         */
        public SsoSettings getEndpoint() {
            return endpoint;
        }

        /**
         * @return The {@link SecurityTokenService} client used to obtain the {@link #getToken()} object
         */
        public SecurityTokenService getSts() {
            return sts;
        }

        /**
         * @return The token obtained using the {@link #getSts()} object
         */
        public SamlToken getToken() {
            return token;
        }
    }

    private static final Logger LOGGER = Logger.get(AbstractStsConfigurator.class);

    private final int minimalTokenLifeSpanSec;

    private final int requestedTokenLifeSpanSec;

    private final X509Certificate[] sslTrust;

    private final X509Certificate solutionCert;

    private final PrivateKey solutionPrivatekey;

    private final SsoUtil ssoUtil;

    /**
     * @param minimalTokenLifeSpan The minimal time span in seconds. The token must be valid at least this long in the
     *        future
     * @param requestedTokenLifeSpan The time span that the created tokens must be valid, in seconds
     */
    public AbstractStsConfigurator(int minimalTokenLifeSpan, int requestedTokenLifeSpan,
                                   EndpointInstanceSettings epSettings, SsoUtil ssoUtil)
            throws ConfigurationException {
        this.minimalTokenLifeSpanSec = minimalTokenLifeSpan;
        this.requestedTokenLifeSpanSec = requestedTokenLifeSpan;
        sslTrust = ssoUtil.extractCertificates(epSettings.getTrustStore());
        solutionCert = epSettings.getCertificate();
        solutionPrivatekey = epSettings.getPrivateKey();
        this.ssoUtil = ssoUtil;
    }

    /**
     * Configures new {@link SecurityTokenService} client and a token. In case a currently cached client is found
     * it checks if the remote end supports the current token and returns it unchanged. In case the token has expired
     * or would expire within the minimal token lifetime this method issues a new token.
     *
     * @param endpoints candidates to use
     * @param cached The {@link SecurityTokenService} object and the token from current session if any.
     * @return The current STS together with its latest token.
     */
    public ConnectedSts configure(Collection<SsoSettings> endpoints, ConnectedSts cached) throws ConfigurationException {
        Validate.notNull(endpoints, "List of STS endpoints is required");

        ConnectedSts result = null;
        // The cached client is tried only if its endpoint is still among the candidates. A null
        // from tryCachedSetting falls back to a full pass over all endpoints.
        if (cached != null && endpoints.contains(cached.getEndpoint())) {
            result = tryCachedSetting(cached);
            if (result != null) {
                return result;
            }
        }

        return configure(endpoints);
    }

    /**
     * Creates new {@link SecurityTokenService} client and its first token, to one of the URLs. All URLs are iterated
     * until one is found that does not raise a server error
     */
    public ConnectedSts configure(Collection<SsoSettings> endpoints) throws ConfigurationException {
        Validate.notNull(endpoints, "List of STS endpoints is required");

        // Only ServerException moves on to the next endpoint; any other ConfigurationException
        // from createToken ends the loop at once. With no endpoints, the thrown exception has a
        // null cause.
        ConfigurationException lastError = null;
        for (SsoSettings setting : endpoints) {
            try {
                SecurityTokenService sts = createStsClient(setting);
                SamlToken token = createToken(sts);
                LOGGER.info("Created token with STS {0}", setting.getStsUrl());
                return new ConnectedSts(setting, sts, token);
            } catch (ServerException ex) {
                lastError = ex;
            }
        }

        throw new ConfigurationException("Cannot initalize STS and obtain token on any of the alternative endpoints. "
                                         + "The last error if any is included", lastError);
    }

    /**
     * Prepares a new token from remote endpoint using supplied STS client
     *
     * @param sts The client. The settings of the underlying connection in the client might be changed
     * @return The new token
     * @throws ConfigurationException On any error
     */
    protected abstract SamlToken createToken(SecurityTokenService sts) throws ConfigurationException;

    /**
     * Creates specification for the next token
     *
     * @return The spec
     */
    protected TokenSpec createTokenSpec() {
        // Tokens are requested renewable and delegable, valid for requestedTokenLifeSpanSec
        // seconds.
        TokenSpec tokenSpec = new TokenSpec.Builder(requestedTokenLifeSpanSec)
            .renewable(true)
            .delegationSpec(new TokenSpec.DelegationSpec(true))
            .createTokenSpec();
        return tokenSpec;
    }

    /**
     * Validates the token if it must be refreshed to ensure in future this sts client
     * will be usable. It uses the local values for the token, without communicating
     * with the sts server
     *
     * @return true if refresh is needed
     */
    protected boolean isTokenRefreshRequired(SamlToken token) {
        // True when the token is null or expires within minimalTokenLifeSpanSec seconds from now.
        return isTokenValidForSeconds(token, minimalTokenLifeSpanSec);
    }

    /**
     * Returns true if provided token will expire within the given time
     *
     * @param token The token to check. A null token is considered expired.
     * @param seconds The time span in seconds
     * @return true if the token expires within the given time span
     */
    protected boolean isTokenValidForSeconds(SamlToken token, int seconds) {
        // Take seconds = 300: a token expiring in 200 s gives now+300 after expiry, so true. An
        // expiry exactly at now+300 gives false because after is strict.
        if (token == null) {
            return true;
        }

        Date tokenExpiry = token.getExpirationTime();
        Calendar requiredExpiry = Calendar.getInstance();
        requiredExpiry.add(Calendar.SECOND, seconds);

        return requiredExpiry.getTime().after(tokenExpiry);
    }

    /**
     * Tries to validate the token if it must be refreshed to ensure in future this sts client
     * will be usable
     *
     * @return The connected STS or null
     */
    protected ConnectedSts tryCachedSetting(ConnectedSts cached) {
        SsoSettings endpoint = cached.getEndpoint();
        final URL stsUrl = endpoint.getStsUrl();
        SamlToken cachedToken = cached.getToken();
        SecurityTokenService sts = cached.getSts();

        LOGGER.debug("Trying cached client for STS {0}", stsUrl);

        // The local expiry check runs first, so a token already close to expiry causes no round
        // trip to the STS.
        if (!isTokenRefreshRequired(cachedToken)
            && validateTokenWithSts(cachedToken, sts, stsUrl)) {

            LOGGER.info("No need to refresh the token. Reusing STS client on URL {0}", stsUrl);

            return cached;
        }

        // Reissues on the same client. A null token or a ConfigurationException returns null, so
        // the caller falls back to all endpoints.
        try {
            SamlToken token = createToken(sts);
            if (token == null) {
                return null;
            }
            LOGGER.info("Using cached STS on URL {0}", stsUrl);
            return new ConnectedSts(endpoint, sts, token);
        } catch (ConfigurationException conEx) {
            LOGGER.debug("Cannot reuse the cached STS client {0}.", stsUrl);
            return null;
        }
    }

    /**
     * Validates the token if it must be refreshed to ensure in future the STS client
     * will be usable. Tries to validate if the remote STS server knows this is its token
     *
     * @param sts The STS to validate with
     * @param token The client token to validate
     * @param stsUrl The url used to log messages
     * @return true if the token is from the remote STS
     */
    protected boolean validateTokenWithSts(SamlToken token, SecurityTokenService sts, URL stsUrl) {
        // The listed SSO exceptions count as a rejection and return false, which leads to a new
        // token; other runtime exceptions propagate.
        try {
            boolean isValid = sts.validateToken(token);
            if (isValid) {
                LOGGER.debug("Token validated with STS {0}", stsUrl);
            } else {
                LOGGER.debug("STS {0} rejected token.", stsUrl);
            }
            return isValid;
        } catch (com.vmware.vim.sso.client.exception.InternalError | ServerCommunicationException
                | ServerSecurityException | RequestExpiredException | TimeSynchronizationException
                | InvalidTokenException | TokenRequestRejectedException | CertificateValidationException e) {
            LOGGER.debug(e, "Cannot validate token with STS {0} ", stsUrl);
        }
        return false;
    }

    private SecurityTokenService createStsClient(SsoSettings setting) throws ConfigurationException {
        LOGGER.debug("Creating STS client on URL {0}", setting);

        // Trust certificates are passed only for SSL endpoints; other endpoints get null.
        X509Certificate[] trustCerts = null;
        if (setting.isUseSsl()) {
            trustCerts = sslTrust;
        }
        try {
            return ssoUtil.createStsService(setting.getStsUrl(), trustCerts, solutionCert, solutionPrivatekey);
        } catch (Exception e) {
            LOGGER.debug("Error creating STS client {0}", setting);
            throw new ServerException("Error creating STS client", e);
        }
    }
}
