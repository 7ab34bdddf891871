package com.vmware.vapi.endpoint.sso.context;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.diagnostics.LogDiagnosticUtil;
import com.vmware.vapi.diagnostics.LogDiagnosticsConfigurator;
import com.vmware.vapi.diagnostics.Slf4jMDCLogConfigurator;
import com.vmware.vapi.endpoint.common.Callback;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.sso.StsException;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SamlTokenFactory;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.RequestExpiredException;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * {@linkplain SecurityTokenService} facade for asynchronous STS API invocations
 * on an executor. The facade saves the caller context
 * supplied in the {@link ExecutionContext} object and associates it with the Runnable
 * submitted to the executor. This ensures capturing log diagnostic context
 * for issuing STS operations.
 *
 */
public class StsFacade {

    private static final Logger LOGGER = Logger.get(StsFacade.class);

    /**
     * The clock skew tolerance in milliseconds
     */
    public static final int TIMESKEW_TOLERANCE_MS = 3 * 60 * 1000; // 3min

    private Executor stsExecutor;

    /**
     * Sets the caller's diagnostic context on executor threads for the duration of each STS call.
     */
    private final LogDiagnosticsConfigurator logDiag = new Slf4jMDCLogConfigurator();

    private SecurityTokenService sts;

    /**
     * No setter exists, so only the three-argument constructor supplies the factory that
     * deserializeToken needs.
     */
    private SamlTokenFactory tokenFactory;

    protected StsFacade() {
        // Default c-tor for subclasses
    }

    public StsFacade(SecurityTokenService sts, Executor stsExecutor,
            SamlTokenFactory tokenFactory) {
        this.stsExecutor = stsExecutor;
        this.sts = sts;
        this.tokenFactory = tokenFactory;
    }

    /**
     * Asynchronously acquires a SAML 2.0 token for the vAPI user
     * and delivers it via the callback once done.
     *
     * @param username user name
     * @param password credentials
     * @param tokenSpec specification for the token
     * @param cb callback for events upon resource acquisition or failure
     * @param ctx the execution context for the original call
     */
    public void acquireTokenAsync(final String username,
            final String password,
            final TokenSpec tokenSpec,
            final Callback<SamlToken> cb,
            ExecutionContext ctx) {
        Callable<SamlToken> acquireFunc = new Callable<SamlToken>() {
            @Override
            public SamlToken call() throws Exception {
                LOGGER.debug("Requesting SAML token for user {0}", username);
                return sts.acquireToken(username, password, tokenSpec);
            }};
        execCallable(acquireFunc, cb, ctx);
    }

    /**
     * Acquires an act-as token for the Endpoint, given a delegate token
     * for the API user.
     *
     * @param userToken user token deserialized;
     * @param validTillMillis Token must be valid until (epoch millis)
     * @param cb the callback
     * @param ctx the execution context of the originating call
     */
    public void acquireTokenByCertificateAsync(final SamlToken userToken,
            final long validTillMillis,
            final Callback<SamlToken> cb,
            final ExecutionContext ctx) {
        Callable<SamlToken> acquireFunc = new Callable<SamlToken>() {
            @Override
            public SamlToken call() throws Exception {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Requesting act-as token with validity valid till {0}",
                            new Date(validTillMillis));
                }
                TokenSpec tokenSpec = createTokenSpec(userToken, validTillMillis);
                return sts.acquireTokenByCertificate(tokenSpec);
            }};
        execCallable(acquireFunc, cb, ctx);
    }

    /**
     * Renews the STS token
     *
     * @param token the token to be renewed
     * @param validTillMillis Token must be valid until (epoch millis)
     * @param cb the callback
     * @param ctx the execution context of the originating call
     */
    public void renewTokenAsync(final SamlToken token,
            final long validTillMillis,
            final Callback<SamlToken> cb,
            final ExecutionContext ctx) {
        Callable<SamlToken> renewFunc = new Callable<SamlToken>() {
            @Override
            public SamlToken call() throws Exception {
                long now = System.currentTimeMillis();
                // Integer division truncates toward zero: 90,500 ms left gives 90 s. The value is
                // negative once validTillMillis has passed.
                long tokenLifetimeSec = (validTillMillis - now) / 1000;
                LOGGER.debug("Requesting token renewal with lifetime of {0} seconds", tokenLifetimeSec);
                return sts.renewToken(token, tokenLifetimeSec);
            }};
       execCallable(renewFunc, cb, ctx);
    }

    /**
     * Asynchronously acquires a token by another (HoK) token.
     * <p>
     * The call is executed on the stsExecutor and the
     * the callback is called with:
     * - the SAML 2.0 token
     * OR
     * - the exception that was thrown during the call to the security token service
     *
     * If the executor rejects the call, the rejection is reported synchronously
     * via the callback.
     *
     * @param token the base token to base the new token on
     * @param validTillMillis Token must be valid until (epoch millis)
     * @param cb callback upon success or failure
     * @param ctx the execution context of the originating call
     */
    public void acquireTokenByTokenAsync(final SamlToken token,
            final long validTillMillis,
            final Callback<SamlToken> cb,
            final ExecutionContext ctx) {
        LOGGER.debug("Requesting act-as token by token");
        TokenSpec tokenSpec = createTokenSpec(token, validTillMillis);
        acquireTokenByTokenAsync(token, tokenSpec, cb, ctx);
    }

    /**
     * Asynchronously attempts to acquire a bearer token from an existing HoK
     * token. The operation completes asynchronously.
     *
     * @param tokenXml an XML blob of an existing HoK token for the Endpoint
     * @param cb the callback for the bearer token
     * @param ctx the execution context of the originating call
     */
    public void acquireBearerTokenAsync(final String tokenXml, final Callback<SamlToken> cb, final ExecutionContext ctx) {
        try {
            SamlToken actAsToken = deserializeToken(tokenXml);
            // The tolerance lets a recently expired token through. Expiry 2 min ago: -120,000 +
            // 180,000 = 60,000 ms, so 60 s. Expiry in 10 min: 780 s.
            long lifetime = computeTokenLifetimeFromExpirationTime(actAsToken);
            // Rejection happens only once the token is more than 3 min past expiry. toSeconds
            // truncates, so -500 ms gives 0 and is not rejected.
            if (lifetime < 0) {
                LOGGER.warn("Cannot acquire bearer token with expired token.");
                cb.onError(new RequestExpiredException("Cannot acquire bearer token with expired session token."));
                return;
            }

            // The bearer spec has no confirmation, so no holder-of-key. It is delegable and
            // renewable.
            TokenSpec spec = new TokenSpec.Builder(lifetime)
                    .delegationSpec(new TokenSpec.DelegationSpec(true))
                    .renewable(true)
                    .confirmation(TokenSpec.Confirmation.NONE)
                    .createTokenSpec();
            acquireTokenByTokenAsync(actAsToken, spec, cb, ctx);
        } catch (RuntimeException ex) {
            LOGGER.info(ex, "Cannot create bearer token");
            cb.onError(ex);
        } catch (InvalidTokenException ex) {
            LOGGER.info(ex, "Cannot convert HoK token XML to token");
            RuntimeException re = new RuntimeException("Cannot convert HoK token XML to token", ex);
            cb.onError(re);
        }
    }

    /**
     * Attempts to deserialize the XML of a HoK token for the Endpoint
     *
     * @param tokenXml the XML blob of the HoK token for the Endpoint
     * @return a deserialized SAML token
     * @throws InvalidTokenException on deserialization failure;
     */
    public SamlToken deserializeToken(final String tokenXml) throws InvalidTokenException {
        SamlToken actAsToken = tokenFactory.parseToken(tokenXml);
        return actAsToken;
    }

    private static long computeTokenLifetimeFromExpirationTime(SamlToken token) {
        long expirationTime = token.getExpirationTime().getTime();
        long now = System.currentTimeMillis();
        long lifetime = expirationTime + TIMESKEW_TOLERANCE_MS - now;
        return TimeUnit.MILLISECONDS.toSeconds(lifetime);
    }
    /**
     * Acquires a new token by an existing HoK token
     *
     * @param token the delegate token
     * @param tokenSpec the spec of the requested token
     * @param cb the callback
     * @param ctx the execution context of the initiating call
     */
    private void acquireTokenByTokenAsync(final SamlToken token,
            final TokenSpec tokenSpec,
            final Callback<SamlToken> cb,
            final ExecutionContext ctx) {
        Callable<SamlToken> acquireFunc = new Callable<SamlToken>() {
            @Override
            public SamlToken call() throws Exception {
                // The subject is read once so that both log lines name the same principal.
                PrincipalId subject = token.getSubject();
                LOGGER.info("Requesting token by token for {}", subject);
                SamlToken newToken = sts.acquireTokenByToken(token, tokenSpec);
                LOGGER.info("Acquired token by token for {}", subject);
                return newToken;
            }
        };
        execCallable(acquireFunc, cb, ctx);
    }

    /**
     * Acquires a token using the specified delegate token and the validity time
     * specified. If renewable,
     * the acquired token will be renewed upon callback if validty
     * (wall-clock time) is not respected.
     *
     * @param userToken user token deserialized;
     * @param validTillMillis Token must be valid until (epoch millis)
     * @param cb the callback
     * @param ctx the execution context of the originating call
     */
    public void acquireAndRenewTokenAsync(final SamlToken userToken,
            final long validTillMillis,
            final Callback<SamlToken> cb,
            final ExecutionContext ctx) {
        Callback<SamlToken> acquireAndRenew = new Callback<SamlToken>() {
            @Override
            public void onResult(SamlToken result) {
                LOGGER.debug("Acquired act-as token from STS valid until {0}", result.getExpirationTime());
                // Only one renewal is attempted. Its result goes straight to cb without rechecking
                // the lifetime.
                if (shouldRenew(result, validTillMillis)) {
                    LOGGER.debug("Act-as token lifespan  is less than requested till {0} ms. Trying to renew",validTillMillis);
                    renewTokenAsync(result, validTillMillis, cb, ctx);
                } else {
                    cb.onResult(result);
                }
            }

            @Override
            public void onError(RuntimeException error) {
                cb.onError(error);
            }
        };
        // The act-as token is requested with the solution certificate, with the user token as
        // delegate.
        acquireTokenByCertificateAsync(userToken, validTillMillis, acquireAndRenew, ctx);
    }

    /**
     * @param token token
     * @param validTillMillis Token must be valid until (epoch millis)
     * @return true if given token is not valid until (epoch millis) and is renewable
     */
    private boolean shouldRenew(SamlToken token, long validTillMillis) {
        if (!token.isRenewable()) {
            LOGGER.trace("Token for subject {0} is not renewable", token.getSubject());
            return false;
        }
        Date expirationTime = token.getExpirationTime();
        // With validTillMillis = T, a token ending at T - 2 min is accepted and one ending at T -
        // 4 min is renewed.
        return expirationTime.getTime() < validTillMillis - TIMESKEW_TOLERANCE_MS;
    }

    /**
     * Creates a new token spec
     *
     * @param delegateToken the delegate token
     * @param validTillMillis Token must be valid until (epoch millis)
     * @return a TokenSpec object for the request
     */
    private TokenSpec createTokenSpec(SamlToken delegateToken, long validTillMillis) {
        // This truncates to whole seconds, as in renewTokenAsync. It is negative if
        // validTillMillis is already past.
        long tokenLifetimeSec = (validTillMillis - System.currentTimeMillis()) / 1000;
        return new TokenSpec.Builder(tokenLifetimeSec)
                .delegationSpec(new TokenSpec.DelegationSpec(delegateToken, true))
                .renewable(delegateToken.isRenewable())
                .createTokenSpec();
    }


    /**
     * Executes a callable in the executor and propagates either result or
     * error to the callback
     *
     * @param acquireFunc the callable
     * @param callback the callback
     * @param ctx the execution context of the originating call
     */
    private void execCallable(final Callable<SamlToken> acquireFunc,
            final Callback<SamlToken> callback,
            ExecutionContext ctx) {
        // The diagnostic context is captured on the caller's thread, because the executor thread
        // does not have it.
        final Map<String, String> diag =
                LogDiagnosticUtil.getDiagnosticContext(ctx);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    logDiag.configureContext(diag);

                    // The callback runs on the executor thread. onResult is inside the try, so an
                    // exception thrown by the callback is also caught and reported through
                    // onError.
                    SamlToken result = acquireFunc.call();
                    callback.onResult(result);
                } catch (Exception e) {
                    String errMsg = "Call to STS failed";
                    LOGGER.warn(e, errMsg);
                    // Every failure, checked or not, reaches the callback wrapped in StsException.
                    callback.onError(new StsException(errMsg, e));
                } finally {
                    // The diagnostic keys are cleared so that a pooled thread does not carry this
                    // caller's context into its next task.
                    logDiag.cleanUpContext(LogDiagnosticUtil.getDiagnosticKeys());
                }
            }
        };
        try {
            stsExecutor.execute(runnable);
        } catch (RejectedExecutionException e) {
            LOGGER.error(e, "Call to STS rejected by the thread executor");
            callback.onError(e);
        }
    }

    /**
     * @param sts the sts to set
     */
    public void setSts(SecurityTokenService sts) {
        this.sts = sts;
    }

    public void setStsExecutor(Executor stsExecutor) {
        this.stsExecutor = stsExecutor;
    }
}
