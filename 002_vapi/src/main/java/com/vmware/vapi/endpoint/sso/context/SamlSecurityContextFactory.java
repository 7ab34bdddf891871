package com.vmware.vapi.endpoint.sso.context;

import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vapi.endpoint.common.Callback;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vim.sso.client.SamlToken;

import java.lang.reflect.Field;
import java.security.PrivateKey;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;

import org.springframework.beans.factory.InitializingBean;

/**
 * A {@link SecurityContext} factory that creates a SAML security context from a
 * STS session.
 *
 */
public class SamlSecurityContextFactory
        implements InitializingBean {

    private static final Logger LOGGER = Logger.get(SamlSecurityContextFactory.class);
    /**
     * Key passed with act-as tokens as holder-of-key data. Bearer contexts are always built with a
     * null key instead.
     */
    private PrivateKey endpointInstancePrivateKey;

    private StsFacade stsFacade;


    public SamlSecurityContextFactory() {
        // Default c-tor for setter injection
    }

    public SamlSecurityContextFactory(PrivateKey instancePrivateKey,
            StsFacade stsFacade) {
        this.endpointInstancePrivateKey = instancePrivateKey;
        this.stsFacade = stsFacade;
    }

    /**
     * Creates an act-as token security context given a MasterSession with valid delegate
     * token for the endpoint.
     *
     * @param session master session
     * @return The act-as token security context
     */
    public SecurityContext createSamlSecurityContextFromSession(MasterSession session) {
        // The assert only runs with assertions enabled. Otherwise a missing act-as token reaches
        // createSamlSecurityCtx as null.
        String cachedActAs = session.lookupActAsToken();
        assert cachedActAs != null;
        SecurityContext security = SecurityContextFactory.createSamlSecurityCtx(cachedActAs, endpointInstancePrivateKey);
        return security;
    }

    /**
     * Creates a bearer token security context given a MasterSession with valid delegate
     * token for the endpoint.
     * <p>
     * The theory of operation is as follows:
     * * First check for an existing bearer token in the session
     * * If not, then acquire a new bearer token for the endpoint:
     *      1. Deserialize the act-as HoK token
     *      2. Acquire a new bearer token by token.
     *
     * In any case, the bearer token is supposed to be stored in the session for
     * re-use until expiration. However, no security context is put in the actual
     * session object.
     *
     * @param session master session
     * @param secContextCb callback for the security context. Called once the security
     *    context is created or failure. In case the session has a cached bearer token,
     *    the callback is invoked synchronously. Otherwise it is invoked asynchronously
     *    either on success or failure.
     * @param execCtx the originating execution context;
     */
    public void createSamlBearerTokenSecurityContext(final MasterSession session,
            final Callback<SecurityContext> secContextCb,
            ExecutionContext execCtx) {
        try {
            String cachedBearer = session.lookupBearerToken();
            // A cached bearer token completes the callback synchronously, on the caller's thread.
            // No STS round trip is made.
            if (cachedBearer != null) {
                LOGGER.trace("Reusing bearer token...");
                // The key is null because a bearer token carries no holder-of-key proof.
                SecurityContext security =
                        SecurityContextFactory.createSamlSecurityCtx(cachedBearer, null);
                secContextCb.onResult(security);
                return;
            }

            LOGGER.debug("Acquiring bearer token...");
            Callback<SamlToken> bearerCb = new Callback<SamlToken>() {
                @Override
                public void onResult(SamlToken bearerToken) {
                    LOGGER.trace("Acquired bearer token from STS for security context");
                    // The expiry is in epoch millis and is stored with the XML, so the session can
                    // reuse the token until it expires.
                    long expiry = bearerToken.getExpirationTime().getTime();
                    // The token is cached before the callback runs, so a request that follows the
                    // callback finds it in the session.
                    session.cacheBearerToken(bearerToken.toXml(), expiry);

                    SecurityContext security =
                            SecurityContextFactory.createSamlSecurityContext(bearerToken,
                                    null);
                    secContextCb.onResult(security);
                }

                @Override
                public void onError(RuntimeException error) {
                    LOGGER.warn(error, "Failed to acquire bearer token.");
                    secContextCb.onError(error);
                }
            };

            // A missing or unparsable act-as token is not thrown here. acquireBearerTokenAsync
            // reports it through bearerCb.
            String tokenXml = session.lookupActAsToken();
            stsFacade.acquireBearerTokenAsync(tokenXml, bearerCb, execCtx);
        } catch (RuntimeException ex) {
            LOGGER.info(ex, "Cannot create bearer security context");
            secContextCb.onError(ex);
        }
    }

    /**
     * Creates an act-as security context given a SAML token for the user.
     * <p>
     * The theory of operation is as follows:
     * 1. Acquire an act-as HoK token for the endpoint given a SAML 2.0 token for
     *    the user, requested to be valid until the user token expires.
     *
     * See {@linkplain SecurityContextFactory} for more information.
     *
     * @param samlToken SAML bearer token for the user
     * @param cb callback for a security context. Invoked once the act-as token has been
     *    acquired.
     * @param executionCtx the originator execution context
     */
    public void createActAsSecurityContext(final SamlToken samlToken,
            final Callback<SecurityContext> cb,
            ExecutionContext executionCtx) {
        try {
            // The act-as token is asked to live as long as the user token. A token without an
            // expiration time fails here with a RuntimeException, which goes to cb.
            long validTillMillis = samlToken.getExpirationTime().getTime();

            LOGGER.debug("Acquiring new act-as token...");
            Callback<SamlToken> localCb = new Callback<SamlToken>() {
                @Override
                public void onResult(SamlToken actAsToken) {
                    LOGGER.trace("Acquired act-as token from STS for security context");

                    SecurityContext security =
                            SecurityContextFactory.createSamlSecurityContext(actAsToken,
                                    endpointInstancePrivateKey);
                    cb.onResult(security);
                }

                @Override
                public void onError(RuntimeException error) {
                    LOGGER.warn(error, "Failed to acquire Act As token.");
                    cb.onError(error);
                }
            };
            // The facade may renew the token once if the STS returns a shorter lifetime than
            // validTillMillis.
            stsFacade.acquireAndRenewTokenAsync(samlToken, validTillMillis, localCb,
                    executionCtx);
        } catch (RejectedExecutionException ex) {
            LOGGER.warn(ex, "Cannot schedule token acquisition. Perhaps load is too high or STS is unavailable. Review the endpoint STS queue/thread pool settings.");
            cb.onError(ex);
        } catch (RuntimeException t) {
            LOGGER.warn(t, "Error while acquiring security context.");
            cb.onError(t);
        }
    }

    /**
     * Sets the private key of the endpoint (to be passed as holder-of-key data to STS)
     *
     * @param endpointInstancePrivateKey the private key of the endpoint
     */
    public void setEndpointInstancePrivateKey(PrivateKey endpointInstancePrivateKey) {
        this.endpointInstancePrivateKey = endpointInstancePrivateKey;
    }

    /**
     * Sets the STS facade for the STS
     *
     * @param stsFacade the facade
     */
    public void setStsFacade(StsFacade stsFacade) {
        this.stsFacade = stsFacade;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Ensure all properties are set
        for (Field f : this.getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
