package com.vmware.vapi.endpoint.session;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.sso.PrincipalId;

/**
 * Caches Master sessions for a particular user name. Create method provides a
 * way to cache a masterSessionId and a user name combination locally for faster
 * retrieval and lookups.
 * <p>
 * The implementation of this interface will be thread safe.
 */
public interface MasterSessionManager {

   /**
    * Starts a request on the master session with the given id.
    * 
    * @param masterSessionId
    * @return MasterSession instance
    */
   MasterSession startRequest(char[] masterSessionId);

   /**
    * Completes the current request and marks it complete.
    * 
    * @param masterSession
    *           MasterSession instance
    */
   void completeRequest(MasterSession masterSession);

   /**
    * Looks up master session locally for the masterSessionId.
    * An instance of MasterSession is returned if
    * already created on the local node and is not inactive for the local node.
    * 
    * @param masterSessionId
    *           local sessionId
    * @return MasterSession
    */
   MasterSession find(char[] masterSessionId);

   /**
    * Creates a master session and caches the session for future reference.
    * 
    * @param serviceUid The user's service UID
    * @param userName The user's name
    * @param maxIdleMilliseconds The maximum idle time in milliseconds
    * @param validUntilTime the time in milliseconds when the session is valid until
    * @return MasterSession
    */
   MasterSession create(PrincipalId serviceUid, String userName, long maxIdleMilliseconds, long validUntilTime);

   /**
    * Server level session count
    * 
    * @return int number of sessions for the server
    */
   int getSessionCount();

   /**
    * Per-user EP session count.
    * 
    * @return int number of sessions for the server for the specified user
    */
   int getUserSessionCount(PrincipalId serviceUid);

   /**
    * Destroys the masterSession
    * 
    * @param masterSessionId
    *           sessionId
    */
   void destroy(char[] masterSessionId);

   /**
    * Returns a {@link MasterSession} based on passed
    * {@link ExecutionContext.SecurityContext}
    * 
    * @param securityContext
    *           SecurityContextImpl
    * @return MasterSession
    */
   MasterSession find(ExecutionContext.SecurityContext securityContext);

   /**
    * Returns the master session configured against the current async context.
    * 
    * @param asyncContext
    *           instance of AsyncContext
    * @return MasterSession
    */
   MasterSession find(AsyncContext<Void> asyncContext);
}
