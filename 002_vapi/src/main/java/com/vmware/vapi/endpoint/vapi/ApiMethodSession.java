/*
 * Holds one session opened at a session manager: its id, the scheme that names the manager and
 * key, the application data it was opened with, the provider URL, and a last-access time. close
 * hands the session to the facade together with a handle that only logs the outcome, so callers
 * get no result back from it.
 */
package com.vmware.vapi.endpoint.vapi;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.MethodSession;
import com.vmware.vapi.endpoint.vapi.context.SessionManagerFacade;

import java.util.concurrent.atomic.AtomicLong;

public class ApiMethodSession implements MethodSession {

   private final char[] id;
   /**
    * AtomicLong lets updateLastAccessed and lastAccessed run on different threads without locking;
    * it starts at the construction time.
    */
   private final AtomicLong lastAccessed;
   private final ExecutionContext.ApplicationData applicationData;
   //SSO scheme that include the session manger name and key
   private final ApiMethodSessionScheme scheme;
   private static final Logger LOGGER = Logger.get(ApiMethodSession.class);
   private final SessionManagerFacade facade;
   /**
    * The facade uses this URL to pick which provider receives the logout call.
    */
   private final String apiProviderUrl;

   public ApiMethodSession(char[] id, ApiMethodSessionScheme scheme,
         ExecutionContext.ApplicationData applicationData, SessionManagerFacade sessionManagerFacade, String apiProviderUrl) {
      super();
      this.id = id;
      this.lastAccessed = new AtomicLong(System.currentTimeMillis());
      this.scheme = scheme;
      this.applicationData = applicationData;
      this.facade = sessionManagerFacade;
      this.apiProviderUrl = apiProviderUrl;
   }

   @Override
   public char[] getId() {
      return id;
   }

   public long lastAccessed() {
      return lastAccessed.get();
   }

   public void updateLastAccessed() {
      lastAccessed.set(System.currentTimeMillis());
   }

   @Override
   public String getKey() {
      return scheme.sessionKey();
   }

   public InterfaceIdentifier sessionManager() {
      return scheme.sessionManager();
   }

   public String getApiProviderUrl(){
      return apiProviderUrl;
   }

   public ExecutionContext.ApplicationData applicationData() {
      return applicationData;
   }

   @Override
   public String toString() {
      // only a short prefix of the session id is shown
      String sessionIdSubString = id == null ? "(null)" : new String(id, 0, Math.max(0, Math.min(5, id.length - 2)));

      return "ApiMethodSession"
            + " [id=" + sessionIdSubString
            + ", lastAccessed=" + lastAccessed
            + ", applicationData=" + applicationData
            + ", scheme=" + scheme + "]";
   }

   @Override
   public void close() {
     // Progress updates are ignored; a result is logged at debug level and an error at warn level,
     // each with this session's shortened form.
     AsyncHandle<MethodResult> asyncHandle =
           new AsyncHandle<MethodResult>() {
              @Override
              public void updateProgress(DataValue progress) {
              }

              @Override
              public void setResult(MethodResult result) {
                 LOGGER.debug("Logout operation was called correctly on session {0}", ApiMethodSession.this);
              }

              @Override
              public void setError(RuntimeException error) {
                 LOGGER.warn(error, "Error was thrown while running close session: {0}", ApiMethodSession.this);
              }
           };
     // The outcome is reported through the handle, not by this method.
     facade.closeSession(this, asyncHandle);
   }
}
