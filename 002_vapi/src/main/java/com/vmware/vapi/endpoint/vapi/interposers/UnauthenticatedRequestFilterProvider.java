/*
 * Decides for each invocation whether its authentication matches what the target method accepts,
 * and forwards only accepted calls. A missing security context is accepted only for methods that
 * allow anonymous access. A present context must first name an enabled scheme. Session contexts
 * are then checked against the shared sessions map, token contexts against the method's token
 * support, and user/password contexts against its user/password support, each with anonymous
 * support as an alternative. The securitySchemeProvider answers every per-method question, and any
 * rejection is returned through setResult with the configured error.
 */
package com.vmware.vapi.endpoint.vapi.interposers;

import com.vmware.vapi.cis.authn.SecurityContextFactory;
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
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.impl.MasterSessionImpl;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;
import com.vmware.vapi.security.SessionSecurityContext;

import java.util.Map;

/**
 * An interposer that rejects requests whose security context is invalid,
 * missing or not supported by the invoked method.
 *
 */
public class UnauthenticatedRequestFilterProvider extends DecoratorApiProvider {

   private static final Logger LOGGER = Logger.get(UnauthenticatedRequestFilterProvider.class);

   private final SecuritySchemeProvider securitySchemeProvider;
   /**
    * Shared map of live sessions keyed by session id. Only the presence of a key is checked, so an
    * entry removed elsewhere makes its id invalid here.
    */
   private final Map<String, MasterSessionImpl> sessions;
   /**
    * These two flags gate the user_pass and saml_bearer_token schemes; session, HoK and OAuth
    * contexts are accepted whatever their values.
    */
   private final boolean enabledUserPassAuthentication;
   private final boolean enabledBearerTokenAuthentication;
   private ErrorValue unauthenticatedError;

   /**
    * Constructs the provider
    * @param decoratedProvider the underlying provider
    * @param securitySchemeProvider a security scheme provider to check security schemes
    * @param sessions master session
    * @param enabledUserPassAuthentication whether user_pass authentication enabled
    * @param enabledBearerTokenAuthentication whether bearer token authentication enabled
    * @param unauthenticatedError an error to be used when the user is unauthenticated
    */
   public UnauthenticatedRequestFilterProvider(ApiProvider decoratedProvider,
                                     SecuritySchemeProvider securitySchemeProvider,
                                     Map<String, MasterSessionImpl> sessions,
                                     Boolean enabledUserPassAuthentication,
                                     Boolean enabledBearerTokenAuthentication,
                                     ErrorValue unauthenticatedError) {
      super(decoratedProvider);
      this.securitySchemeProvider = securitySchemeProvider;
      this.sessions = sessions;
      // The flags are copied from Boolean constructor arguments, so a null argument would throw
      // NullPointerException on unboxing.
      this.enabledUserPassAuthentication = enabledUserPassAuthentication;
      this.enabledBearerTokenAuthentication = enabledBearerTokenAuthentication;
      this.unauthenticatedError = unauthenticatedError;
   }

   @Override
   public void invoke(String serviceId, String operationId, DataValue input,
                      ExecutionContext ctx, AsyncHandle<MethodResult> asyncHandle) {

      SecurityContext securityContext = ctx.retrieveSecurityContext();

      if (securityContext != null) {
         // This runs before any per-method check. A context with an unknown or disabled scheme, or
         // with no authn_scheme_id at all, is therefore rejected even for methods that allow
         // anonymous access.
         if (!isValidSecurityContext(securityContext)) {
            LOGGER.debug("Rejecting call with invalid security context {0}.{1}", serviceId,
                    operationId);
            setUnauthenticated(asyncHandle);
            return;
         }
         if (isSessionContext(securityContext)) {
            // An unknown or unparsable session id is treated like an anonymous call and passes
            // only when the method supports anonymous access.
            if (!validSessionId(securityContext)) {
               if (!anonymousCallSupported(serviceId, operationId)) {
                  LOGGER.debug("Rejecting call with invalid session id {0}.{1}", serviceId,
                          operationId);
                  setUnauthenticated(asyncHandle);
                  return;
               }
            } else if (!(anonymousCallSupported(serviceId, operationId) ||
                  sessionCallSupported(serviceId, operationId) ||
                  tokenCallSupported(serviceId, operationId) ||
                  userPassCallSupported(serviceId, operationId))) {
               LOGGER.debug("Rejecting call to method with unsupported security {0}.{1}",
                       serviceId, operationId);
               setUnauthenticated(asyncHandle);
               return;
            }
         } else if (isTokenContext(securityContext)) {
            // Bearer, HoK and OAuth contexts all use the combined token check, so the exact token
            // kind need not match the kind the method declares.
            if (!tokenCallSupported(serviceId, operationId) &&
                    !anonymousCallSupported(serviceId, operationId)) {
               LOGGER.debug(
                       "Rejecting call with SAML token to method that does not support tokens {0}.{1}",
                       serviceId, operationId);
               setUnauthenticated(asyncHandle);
               return;
            }
         } else if (isUserPassContext(securityContext) && !userPassCallSupported(serviceId, operationId)
               && !anonymousCallSupported(serviceId, operationId)) {
            LOGGER.debug(
                    "Rejecting call with UserPass Security Context to method that does not support direct username usage {0}.{1}",
                    serviceId, operationId);
            setUnauthenticated(asyncHandle);
            return;
         }
      } else if (!this.anonymousCallSupported(serviceId, operationId)) {
         LOGGER.debug("Rejecting anonymous call to method that requires authentication {0}.{1}",
                 serviceId, operationId);
         this.setUnauthenticated(asyncHandle);
         return;
      }

      // proceed further
      super.invoke(serviceId, operationId, input, ctx, asyncHandle);
   }

   /**
    * Reports the rejection as an error result through setResult, so the decorated provider is not
    * invoked.
    */
   private void setUnauthenticated(AsyncHandle<MethodResult> asyncHandle) {
      MethodResult result = MethodResult.newErrorResult(this.unauthenticatedError);
      asyncHandle.setResult(result);
   }

   /**
    * Each of these helpers builds a MethodIdentifier from the service id and operation id and asks
    * the scheme provider a single question.
    */
   private boolean anonymousCallSupported(String serviceId, String operationId) {
      final MethodIdentifier methodId = new MethodIdentifier(
              new InterfaceIdentifier(serviceId), operationId);
      return this.securitySchemeProvider.supportsAnonymous(methodId);
   }

   private boolean sessionCallSupported(String serviceId, String operationId) {
      final MethodIdentifier methodId = new MethodIdentifier(
              new InterfaceIdentifier(serviceId), operationId);
      return this.securitySchemeProvider.supportsSession(methodId);
   }

   private boolean tokenCallSupported(String serviceId, String operationId) {
      final MethodIdentifier methodId = new MethodIdentifier(
              new InterfaceIdentifier(serviceId), operationId);
      // Any of the three token kinds satisfies this check, matching the three schemes that
      // isTokenContext groups together.
      return this.securitySchemeProvider.supportsBearer(methodId) ||
             this.securitySchemeProvider.supportsHoK(methodId) ||
             this.securitySchemeProvider.supportsOAuth(methodId);
   }

   private boolean userPassCallSupported(String serviceId, String operationId) {
      final MethodIdentifier methodId = new MethodIdentifier(
              new InterfaceIdentifier(serviceId), operationId);
      return this.securitySchemeProvider.supportsUserPass(methodId);
   }

   /**
    * Each of the three is*Context checks reads authn_scheme_id again and compares from the literal
    * side, so a missing property yields false.
    */
   private boolean isSessionContext(SecurityContext securityContext) {
      Object scheme = securityContext
              .getProperty("authn_scheme_id");
      return "com.vmware.vapi.std.security.session_id".equals(scheme);
   }

   private boolean isTokenContext(SecurityContext securityContext) {
      Object scheme = securityContext
              .getProperty("authn_scheme_id");
      return "com.vmware.vapi.std.security.saml_bearer_token".equals(scheme) ||
          "com.vmware.vapi.std.security.saml_hok_token".equals(scheme) ||
          "com.vmware.vapi.std.security.oauth".equals(scheme);
   }

   private boolean isUserPassContext(SecurityContext securityContext) {
      Object scheme = securityContext
              .getProperty("authn_scheme_id");
      return "com.vmware.vapi.std.security.user_pass".equals(scheme);
   }

   private boolean validSessionId(SecurityContext securityContext) {
      SessionSecurityContext sessionContext =
              SecurityContextFactory
              .parseSessionSecurityContext(securityContext);
      // A null parse result counts as an invalid session id.
      if (sessionContext == null) {
         return false;
      }
      char[] sessionId = sessionContext.getSessionId();
      // The char[] id is turned into a String to match the map's keys, and a lookup miss means no
      // known session.
      MasterSessionImpl session = this.sessions.get(new String(sessionId));
      if (session == null) {
         return false;
      }
      return true;
   }

   private boolean isValidSecurityContext(SecurityContext securityContext) {
      Object scheme = securityContext
              .getProperty("authn_scheme_id");
      // For example, a saml_bearer_token request with enabledBearerTokenAuthentication false
      // evaluates to false here. It is logged at info level and then rejected by invoke.
      boolean isValid = "com.vmware.vapi.std.security.session_id".equals(scheme)
              || "com.vmware.vapi.std.security.saml_hok_token".equals(scheme)
              || "com.vmware.vapi.std.security.oauth".equals(scheme)
              || ("com.vmware.vapi.std.security.saml_bearer_token".equals(scheme) && this.enabledBearerTokenAuthentication)
              || ("com.vmware.vapi.std.security.user_pass".equals(scheme) && this.enabledUserPassAuthentication);
      if (!isValid) {
         LOGGER.info("Will reject a request with unsupported authentication method {0}", scheme);
      }
      return isValid;
   }
}
