/*
 * Answers security questions from a map of each method to its declared authentication schemes.
 * Each query looks up the method's list and asks getScheme for the first entry with a given
 * session type and service name. A method absent from the map has no list, so every check is false
 * except supportsAnonymous, which is then true.
 */
package com.vmware.vapi.endpoint.vapi.context;

import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.endpoint.vapi.ApiMethodSessionScheme;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;
import com.vmware.vapi.metadata.AuthenticationScheme;
import com.vmware.vapi.metadata.SessionType;

import java.util.List;
import java.util.Map;

public class SecuritySchemeProviderImpl implements SecuritySchemeProvider {

   private final Map<MethodIdentifier, List<AuthenticationScheme>> accessScheme;

   public SecuritySchemeProviderImpl(Map<MethodIdentifier, List<AuthenticationScheme>> accessScheme) {
      this.accessScheme = accessScheme;
   }

   @Override
   public boolean supportsSession(MethodIdentifier method) {

      List<AuthenticationScheme> schemes = accessScheme.get(method);

      // True only for a session-aware entry naming the session_id service whose session manager is
      // a non-empty string.
      AuthenticationScheme scheme = getScheme(schemes, SessionType.SESSION_AWARE, "com.vmware.vapi.std.security.session_id");

      if (scheme != null && scheme.getSessionManager() != null
            && scheme.getSessionManager().length() > 0) {
         return true;
      }

      return false;
   }

   @Override
   public boolean supportsHoK(MethodIdentifier method) {

      List<AuthenticationScheme> schemes = accessScheme.get(method);

      return (null != getScheme(schemes, SessionType.SESSION_LESS, "com.vmware.vapi.std.security.saml_hok_token"));
   }

   @Override
   public boolean supportsBearer(MethodIdentifier method) {

     List<AuthenticationScheme> schemes = accessScheme.get(method);

     return (null != getScheme(schemes, SessionType.SESSION_LESS, "com.vmware.vapi.std.security.saml_bearer_token"));
   }
   @Override
   public boolean supportsUserPass(MethodIdentifier method) {

      List<AuthenticationScheme> schemes = accessScheme.get(method);

      return (null != getScheme(schemes, SessionType.SESSION_LESS, "com.vmware.vapi.std.security.user_pass"));
   }
    @Override
    public boolean supportsOAuth(MethodIdentifier method) {

       List<AuthenticationScheme> schemes = accessScheme.get(method);

       return (null != getScheme(schemes, SessionType.SESSION_LESS, "com.vmware.vapi.std.security.oauth"));
    }

   @Override
   public boolean supportsAnonymous(MethodIdentifier method) {

     List<AuthenticationScheme> schemes = accessScheme.get(method);

      // Anonymous access holds when nothing is declared for the method, the list is empty, or a
      // session-less no_authentication entry exists.
      return (null==schemes || schemes.isEmpty() || null!=getScheme(schemes, SessionType.SESSION_LESS, "com.vmware.vapi.std.security.no_authentication") );
   }

   @Override
   public ApiMethodSessionScheme getSessionScheme(MethodIdentifier method) {

      List<AuthenticationScheme> schemes = accessScheme.get(method);

      // A null service name matches any, so the first session-aware entry is taken even if it
      // names a service other than session_id, and an empty manager name is not rejected here.
      AuthenticationScheme scheme = getScheme(schemes, SessionType.SESSION_AWARE, null);

      if (scheme == null) {
         return null;
      }

      String sessionManager = scheme.getSessionManager();
      if (sessionManager == null) {
         return null;
      }
      // the session manager name doubles as the session key
      String sessionKey = sessionManager;

      return new ApiMethodSessionScheme(sessionManager, sessionKey);
   }

   /**
    * Returns the first entry passing both filters in list order, or null; a null filter accepts
    * every value. Example: for a list of a session-less bearer entry then a session-less HoK
    * entry, a HoK query skips the first on its service name and returns the second.
    */
   private AuthenticationScheme getScheme(List<AuthenticationScheme> schemes, final SessionType sessionType,
         final String serviceName) {

      AuthenticationScheme result = null;

      if (schemes != null) {
         for(AuthenticationScheme scheme : schemes) {
            if(sessionType != null && !sessionType.equals(scheme.getSessionType())) {
               continue;
            }

            if(serviceName != null && !serviceName.equals(scheme.getServiceName())) {
               continue;
            }

            result = scheme;
            break;
         }
      }

      return result;
   }

}
