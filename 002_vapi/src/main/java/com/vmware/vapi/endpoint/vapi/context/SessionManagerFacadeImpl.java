/*
 * Closes a session by calling a logout operation on the provider that created it. The session's
 * provider URL selects an ApiProvider from the injected map, and the logout or delete method on
 * the session's manager interface is chosen through the security scheme provider. The call runs
 * with the session's own application data and a security context built from the session id.
 * Results and errors reach the caller only through the async handle.
 */
package com.vmware.vapi.endpoint.vapi.context;

import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.endpoint.common.RemoteCommunicationException;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.vapi.ApiException;
import com.vmware.vapi.endpoint.vapi.ApiMethodSession;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * {@link SessionManagerFacade} based on mapUrlToApiProvider and a
 * {@link SecuritySchemeProvider}.
 */
public class SessionManagerFacadeImpl implements SessionManagerFacade, InitializingBean {

	/**
	 * Keyed by the URL each session was given at construction; a missing key means the session
	 * cannot be closed here.
	 */
	private Map<String, ApiProvider> mapUrlToApiProvider;

	private SecuritySchemeProvider securitySchemeProvider;

	private static final Logger LOGGER = Logger.get(SessionManagerFacadeImpl.class);
	public void setMapUrlToApiProvider(Map<String, ApiProvider> mapUrlToApiProvider) {
		this.mapUrlToApiProvider = mapUrlToApiProvider;
	}

	public void setSecuritySchemeProvider(SecuritySchemeProvider securitySchemeProvider) {
		this.securitySchemeProvider = securitySchemeProvider;
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
  public void closeSession(ApiMethodSession session, AsyncHandle<MethodResult> asyncHandle)
          throws ApiException, RemoteCommunicationException {
		String apiProviderUrl = session.getApiProviderUrl();
		ApiProvider apiProvider = mapUrlToApiProvider.get(apiProviderUrl);
		if (apiProvider == null) {
			LOGGER.warn("Child session {0} was not logout as existing ApiProvider with URL {1} "
					+ "was not found in the list of ApiProviders.",
					session, apiProviderUrl);
      // Completing the handle with a null result lets the caller's handle still finish; with the
      // handle from ApiMethodSession.close this logs the debug message for a completed logout.
      asyncHandle.setResult(null);
			return;
		} else {
			LOGGER.trace("Found ApiProvider with URL {0}", apiProviderUrl);
		}

		MethodIdentifier method = findLogoutOperation(session);
		// important: Use exactly the same application and security data
		ExecutionContext.ApplicationData appData = session.applicationData();
		ExecutionContext.SecurityContext securityCtx = SecurityContextFactory
				.createSessionSecurityContext(session.getId());
		ExecutionContext executionContext = new ExecutionContext(appData, securityCtx);
		// An empty input structure is sent, so no parameters are passed to the chosen operation.
		StructValue input = new StructValue("operation-input");
    apiProvider.invoke(method.getInterfaceIdentifier().getName(),
              method.getName(),
              input,
              executionContext,
              asyncHandle);
	}

	protected MethodIdentifier findLogoutOperation(ApiMethodSession session) {
		/*
		 * Prefer the "logout" operation if it supports sessions, otherwise fall back
		 * to "delete" on the same session manager.
		 */
		MethodIdentifier logoutMethod = new MethodIdentifier(session.sessionManager(),
					"logout");
		// With EndpointSecuritySchemeProvider, for example, logout is chosen unless it is the
		// configured login method, since every other method counts as session-aware there.
		if (securitySchemeProvider.supportsSession(logoutMethod)) {
			LOGGER.debug("Choosing method {0}", logoutMethod);
			return logoutMethod;
		} else {
			MethodIdentifier delete = new MethodIdentifier(session.sessionManager(), "delete");
			LOGGER.debug("Choosing method {0}", delete);
			return delete;
		}
	}

	/**
	 * Called after all properties are set via dependency injection to verify that the bean is
	 * properly initialised.
	 * 
	 * @throws Exception
	 *                if any required properties are null
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// Fails on the first null field, so both setters must have been called before Spring runs
		// this; the static logger is checked too and is never null.
		for (Field f : getClass().getDeclaredFields()) {
			Objects.requireNonNull(f.get(this), f.getName());
		}
	}
}
