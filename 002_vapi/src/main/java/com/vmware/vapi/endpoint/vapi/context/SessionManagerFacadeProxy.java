/*
 * Forwards session closing to a replaceable facade implementation; the field is volatile so a
 * newly set implementation is seen by threads calling closeSession. The setter must run before any
 * close.
 */
package com.vmware.vapi.endpoint.vapi.context;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.endpoint.vapi.ApiMethodSession;

public class SessionManagerFacadeProxy implements SessionManagerFacade {

	private volatile SessionManagerFacadeImpl sessionManagerFacadeImpl;

	public void setSessionManagerFacadeImpl(SessionManagerFacadeImpl sessionManagerFacadeImpl) {
		this.sessionManagerFacadeImpl = sessionManagerFacadeImpl;
	}

	@Override
  public void closeSession(ApiMethodSession session, AsyncHandle<MethodResult> asyncHandle) {
		sessionManagerFacadeImpl.closeSession(session, asyncHandle);
	}

}
