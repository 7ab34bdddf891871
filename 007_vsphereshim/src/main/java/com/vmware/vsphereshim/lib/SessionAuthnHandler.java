/*
 * Authentication handler registered for the session-id scheme; it answers every authenticate call
 * immediately through the async handle.
 */
package com.vmware.vsphereshim.lib;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.AuthenticationHandler;
import com.vmware.vapi.security.PrincipalId;

import java.util.Collections;
import java.util.List;

public class SessionAuthnHandler implements AuthenticationHandler {
	@Override
	public void authenticate(
		ExecutionContext.SecurityContext ctx,
		AsyncHandle<AuthenticationHandler.AuthenticationResult> asyncHandle
	) {
		// The result reports null for both user and groups, whatever the security context holds,
		// since ctx is never read.
		asyncHandle.setResult(new AuthenticationHandler.AuthenticationResult() {
			@Override
			public PrincipalId getUser() {
				return null;
			}

			@Override
			public List<PrincipalId> getGroups() {
				return null;
			}
		});
	}

	@Override
	public List<String> supportedAuthenticationSchemes() {
		// The single scheme name returned here selects which requests reach this handler.
		return Collections.singletonList("com.vmware.vapi.std.security.session_id");
	}
}
