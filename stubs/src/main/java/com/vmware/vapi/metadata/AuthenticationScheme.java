/* Stand-in for the maker's API runtime (API metadata): only what this project calls. */
package com.vmware.vapi.metadata;

/**
 * One way an operation can be authenticated: the security scheme (service name), whether it
 * uses sessions, and the service that creates the sessions.
 */
public class AuthenticationScheme {

   private final String serviceName;
   private final SessionType sessionType;
   private final String sessionManager;

   public AuthenticationScheme(String serviceName, SessionType sessionType, String sessionManager) {
      this.serviceName = serviceName;
      this.sessionType = sessionType;
      this.sessionManager = sessionManager;
   }

   public String getServiceName() {
      return serviceName;
   }

   public SessionType getSessionType() {
      return sessionType;
   }

   public String getSessionManager() {
      return sessionManager;
   }

   @Override
   public String toString() {
      return serviceName + "/" + sessionType + "/" + sessionManager;
   }
}
