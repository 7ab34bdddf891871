package com.vmware.vsphereshim.lib;

import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.lib.QueryLib;

import java.net.URI;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper class for various methods of the VAPI-based APIs which are used
 * inside this shim implementation.
 */
public class VapiUtil {

	private final StubFactory stubFactory;
	private final ClientConfiguration clientConfig;
	private static final String ENDPOINT_SESSION_KEY  = "vmwareSessionId";
	private static final Logger logger = LoggerFactory
		.getLogger(VapiUtil.class);

	/**
	 * Constructs an instance of the VapiUtil and initializes its stubFactory
	 * and clientConfig fields.
	 *
	 * @param vimUri
	 *         Endpoint address of the vCenter Server System
	 * @param executor
	 *         Executor used for the async operations
	 */
	public VapiUtil(ExecutorService executor, URI vimUri) {
		this.clientConfig = new ClientConfiguration.Builder()
				.setExecutor(executor)
				.getConfig();
		String vapiEndpoint = "http://" + vimUri.getHost() + "/api";
		this.stubFactory = createStubFactory(vapiEndpoint, clientConfig);
	}

	/**
	 * Create a {@link StubFactory}
	 * @param url url
	 * @param config client configuration
	 * @return StubFactory instance
	 */
	private static StubFactory createStubFactory(String url,
			ClientConfiguration config) {
		HttpConfiguration httpConfiguration
			= new HttpConfiguration.Builder()
				.setLibraryType(HttpConfiguration.LibType.APACHE_HTTP_ASYNC_CLIENT)
				.getConfig();
		ProtocolFactory pFactory = new ProtocolFactory();
		ProtocolConnection conn = pFactory
				.getHttpConnection(url, config, httpConfiguration);
		StubFactory stubFactory = new StubFactory(conn.getApiProvider());
		return stubFactory;
	}

	/**
	 * Method which returns a query stub (session secured) for executing
	 * vSphere queries.
	 *
	 * @param asyncContext
	 *            Current request context.
	 * @return Instance of {@link QueryFactory} corresponding to the
	 * dataservice queries API.
	 */
	public QueryFactory getQueryFactory(AsyncContext<?> asyncContext)
	{
		if (asyncContext == null) {
			return null;
		}
		ExecutionContext exCtx
			= asyncContext.getInvocationContext().getExecutionContext();

		ExecutionContext.ApplicationData appCtx = exCtx.retrieveApplicationData();
		if (appCtx != null && appCtx.getProperty(ENDPOINT_SESSION_KEY) != null) {
			String endpointSessionId
				= appCtx.getProperty(ENDPOINT_SESSION_KEY);

			return QueryLib.createDataserviceQueryFactory(stubFactory,
					endpointSessionId);
		} else {
			logger.error("Endpoint session ID missing in Application Context");
		}
		return null;
	}
}
