/*
 * Throttles invocations before they reach the decorated provider. invoke first resolves a user
 * name from the security context according to its authn_scheme_id. It rejects the request with the
 * configured unauthenticated error when the scheme is unsupported or no identity can be found. It
 * then applies the per-user limiter, or the shared anonymous limiter when no user was resolved,
 * and finally every per-method limiter whose pattern matches. Limiters live in the
 * RequestRateLimitedProviderState passed in, so they persist across calls; each rejection is
 * delivered through setResult and the call is not forwarded.
 */
package com.vmware.vapi.endpoint.vapi.interposers;

import com.vmware.vapi.ErrorValueFactory;
import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.endpoint.common.RequestRateLimiter;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.session.MasterSessionManager;
import com.vmware.vapi.endpoint.sso.context.SamlTokenExtractor;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;
import com.vmware.vim.sso.client.SamlToken;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * An interposer that limits the request rate. This interposer could be used to:
 * <ul>
 * <li>Limit the rate per user</li>
 * <li>Limit the rate per method</li>
 * </ul>
 *
 */
public class RequestRateLimitedProvider extends DecoratorApiProvider {

   /**
    * Message key for the text carried by the rate-limit error that the constructor builds.
    */
   private static final String MSG_HIGH_REQUEST_RATE = "com.vmware.vapi.endpoint.highRequestRate";

   private static final Logger LOGGER = Logger.get(RequestRateLimitedProvider.class);

   private final RequestRateLimitedProviderState state;
   private final SecuritySchemeProvider securitySchemeProvider;
   private final MasterSessionManager sessionManager;
   /**
    * Default extractor for SAML tokens; setTokenExtractor can replace it.
    */
   private SamlTokenExtractor tokenExtractor = new SamlTokenExtractor();
   private final ErrorValue highRequestRateError;
   /**
    * Synthetic user name for OAuth requests. The random UUID suffix makes it differ between
    * provider instances and makes it unlikely to equal a name obtained from the other schemes.
    */
   private String fakeOauthUser;
   private ErrorValue unauthenticatedError;

   /**
    * Constructs the provider
    * @param decoratedProvider the underlying provider
    * @param sessionManager session manager from vAPI endpoint
    * @param securitySchemeProvider a securtiy scheme provider to check security schemes
    * @param messageFactory a message factory
    * @param state a state for the provider
    * @param unauthenticatedError an error to be used when the user is unauthenticated
    */
   public RequestRateLimitedProvider(ApiProvider decoratedProvider,
                                     MasterSessionManager sessionManager,
                                     SecuritySchemeProvider securitySchemeProvider,
                                     MessageFactory messageFactory,
                                     RequestRateLimitedProviderState state,
                                     ErrorValue unauthenticatedError) {
      super(decoratedProvider);
      this.state = state;
      this.sessionManager = sessionManager;
      this.securitySchemeProvider = securitySchemeProvider;
      // Built once and reused for every rate-limit rejection, whichever limiter triggered it.
      this.highRequestRateError = ErrorValueFactory.buildErrorValue(
                                        "com.vmware.vapi.std.errors.service_unavailable",
                                        new Message[] { messageFactory.buildMessage(MSG_HIGH_REQUEST_RATE) });
      this.fakeOauthUser = "jwt-user-" + UUID.randomUUID();
      this.unauthenticatedError = unauthenticatedError;
   }

   @Override
   public void invoke(String serviceId, String operationId, DataValue input,
                      ExecutionContext ctx, AsyncHandle<MethodResult> asyncHandle) {

      SecurityContext securityContext = ctx.retrieveSecurityContext();

      // user stays null when there is no security context or no scheme, or when a session is
      // missing on a method that allows anonymous access; such calls count against the anonymous
      // limiter.
      String user = null;
      Object scheme = null;
      if (securityContext != null) {
         scheme = securityContext.getProperty("authn_scheme_id");
      }

      // Comparing from the literal side keeps a null scheme safe. A non-null scheme also implies
      // that securityContext is non-null here.
      if ("com.vmware.vapi.std.security.session_id".equals(scheme)) {
         MasterSession session = sessionManager.find(securityContext);
         // A context whose session cannot be found gets through only if the method accepts
         // anonymous callers, and it then has no user name.
         if (session == null) {
            MethodIdentifier methodId = new MethodIdentifier(new InterfaceIdentifier(serviceId), operationId);
            boolean anonymousSupported = securitySchemeProvider.supportsAnonymous(methodId);
            if (!anonymousSupported) {
               // set unauthenticated error only if no anonymous access to the method is allowed
               LOGGER.debug("Rejecting request due to invalid credentials. " +
                     "Authenticaiton is required but not supplied.");
               setUnauthenticatedError(asyncHandle);
               return;
            }
         } else {
            // get the user name - needed for per-user rate checking
            user = session.user();
         }
      } else if ("com.vmware.vapi.std.security.user_pass".equals(scheme)) {
         // A missing userName property becomes null, which isUsernameEmpty treats as blank, so the
         // request is rejected.
         user = Objects.toString(securityContext.getProperty("userName"), null);
         if (isUsernameEmpty(user)) {
            setUnauthenticatedError(asyncHandle);
            return;
         }
      } else if ("com.vmware.vapi.std.security.oauth".equals(scheme)) {
         // all OAuth requests share one synthetic user so that a limit
         // on the rate of requests from such users is enforced
         user = fakeOauthUser;
      } else if ("com.vmware.vapi.std.security.saml_bearer_token".equals(scheme)
            || "com.vmware.vapi.std.security.saml_hok_token".equals(scheme)) {
         // Both SAML schemes identify the user by the value of the token's subject NameID.
         SamlToken samlToken = tokenExtractor.getSamlToken(securityContext);
         if (samlToken == null) {
            LOGGER.error("Rejecting call to operation that supplies SAML context "
                  + "but SAML token is not found.");
            setUnauthenticatedError(asyncHandle);
            return;
         }
         user = samlToken.getSubjectNameId().getValue();
         if (isUsernameEmpty(user)) {
            setUnauthenticatedError(asyncHandle);
            return;
         }
      } else if (scheme != null) {
         LOGGER.error("Unsupported security scheme is provided by request servlet.");
         setUnauthenticatedError(asyncHandle);
         return;
      }

      // this is a per user check
      if (user == null) {
         if (!state.anonymousLimiter().canServe()) {
            LOGGER.info("Anonymous user rate limit reached. Rejecting request.");
            setError(asyncHandle);
            return;
         }
      } else {
         // The state creates a limiter on the first request for a user name and returns that same
         // limiter afterwards, so each user is throttled separately.
         RequestRateLimiter userRateLimiter = state.userLimiter(user);
         if (!userRateLimiter.canServe()) {
            LOGGER.info("User {0} rate limit reached. Rejecting request.", user);
            setError(asyncHandle);
            return;
         }
      }

      // now check the per method limiter
      String methodFQDN = serviceId + "." + operationId;
      // A method may match several patterns, and each of them must allow the call. The first
      // limiter that refuses ends the loop with the high-rate error.
      for (Map.Entry<Pattern, RequestRateLimiter> e : state.methodLimiters().entrySet()) {
         if (e.getKey().matcher(methodFQDN).matches()) {
            if (!e.getValue().canServe()) {
               setError(asyncHandle);
               return;
            }
         }
      }

      // proceed further
      super.invoke(serviceId, operationId, input, ctx, asyncHandle);
   }

   /**
    * Blank covers null, empty and whitespace-only names. The warning is logged before the caller
    * rejects the request.
    */
   private boolean isUsernameEmpty(String user) {
      boolean isBlank = StringUtils.isBlank(user);
      if (isBlank) {
         LOGGER.warn("User name cannot be obtained.");
      }
      return isBlank;
   }

   /**
    * Delivers the rejection as an ordinary error result through setResult, not through the
    * handle's setError, so the decorated provider is never invoked.
    */
   private void setUnauthenticatedError(AsyncHandle<MethodResult> asyncHandle) {
      LOGGER.info("User not authenticated - request rejected!");
      MethodResult result = MethodResult.newErrorResult(unauthenticatedError);
      asyncHandle.setResult(result);
   }

   /**
    * Delivered the same way as the unauthenticated case, but carries the service_unavailable error
    * built in the constructor.
    */
   private void setError(AsyncHandle<MethodResult> asyncHandle) {
      LOGGER.info("Request rejected due to high request rate!");
      MethodResult result = MethodResult.newErrorResult(highRequestRateError);
      asyncHandle.setResult(result);
   }

   /**
    * Allows overriding the default SAML token extractor
    * @param tokenExtractor the extractor to be used
    */
   public void setTokenExtractor(SamlTokenExtractor tokenExtractor) {
      // Affects only the SAML branches of invoke; calls made after this use the new extractor.
      this.tokenExtractor = tokenExtractor;
   }
}
