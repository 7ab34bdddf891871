package com.vmware.vapi.endpoint.vapi.context;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.endpoint.vapi.ApiMethodSession;

/**
 * Facade for closing sessions at the session manager that created them.
 */
public interface SessionManagerFacade {

  /**
   * Closes session based on each specific implementation of the session manager
   * In case the session is invalid for the session provider this method
   * doesn't do anything.
   *
   * @param session The session to close
   * @param asyncHandle
   * @throws ApiException
   * @throws RemoteCommunicationException
   */
  public void closeSession(ApiMethodSession session,
                           AsyncHandle<MethodResult> asyncHandle);
}
