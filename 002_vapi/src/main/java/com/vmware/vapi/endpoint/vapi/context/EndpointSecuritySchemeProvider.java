/*
 * Answers security questions from a single configured login method. That method is treated as
 * holder-of-key only and without a session, while every other method is session-based, using the
 * login method's interface as session manager and the configured session key. Bearer, anonymous,
 * user-password and OAuth are never supported.
 */
package com.vmware.vapi.endpoint.vapi.context;

import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.vapi.ApiMethodSessionScheme;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;

public class EndpointSecuritySchemeProvider implements SecuritySchemeProvider {

   private static final Logger LOGGER = Logger.get(EndpointSecuritySchemeProvider.class);

   /**
    * Must be set before any query, since supportsSession, supportsHoK and getSessionScheme all
    * dereference it.
    */
   private MethodIdentifier loginMethod;
   private String sessionKey;

   public void setLoginMethod(MethodIdentifier loginMethod) {
      this.loginMethod = loginMethod;
   }

   public void setSessionKey(String sessionKey) {
      this.sessionKey = sessionKey;
   }

   @Override
   public boolean supportsSession(MethodIdentifier method) {
      return !loginMethod.equals(method);
   }

   @Override
   public boolean supportsHoK(MethodIdentifier method) {
      return loginMethod.equals(method);
   }

   @Override
   public boolean supportsBearer(MethodIdentifier method) {
     LOGGER.trace("Returning false for supportsBearer");
     return false;
   }
   @Override
   public boolean supportsAnonymous(MethodIdentifier method){
     LOGGER.trace("Returning false for supportsAnonymous");
     return false;
   }
   @Override
   public boolean supportsUserPass(MethodIdentifier method){
     LOGGER.trace("Returning false for supportsUserPass");
     return false;
   }

   @Override
   public ApiMethodSessionScheme getSessionScheme(MethodIdentifier method) {
      if (loginMethod.equals(method)) {
         // The login method itself has no session scheme, which matches supportsSession being
         // false for it.
         return null;
      }

      return new ApiMethodSessionScheme(loginMethod.getInterfaceIdentifier(), sessionKey);
   }

   @Override
   public boolean supportsOAuth(MethodIdentifier method){
     LOGGER.trace("Returning false for supportsJwt");
     return false;
   }
}
