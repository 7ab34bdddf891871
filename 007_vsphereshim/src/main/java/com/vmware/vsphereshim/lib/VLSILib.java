package com.vmware.vsphereshim.lib;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.version.version9;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmomiService;

import java.net.URI;

public abstract class VLSILib {
	static private final StringFormattingLogger logger
		= StringFormattingLogger.get(VLSILib.class);

	// Specify the Vmodl release to be used.
	public final static Class<?> versionClass = version9.class;

	private static HttpClientConfiguration clientConfig;

	static {
		logger.debug("SHIMDEBUG: In static initializer");
		try {
			VmodlContext.initContext(
				new String[] { "com.vmware.vim.binding.vim" },
				true);
		} catch (VmodlAlreadyLoadedException ex) {
			logger.info("Vmodl context init failed");
		}
		clientConfig = createVlsiClientConfiguration();
	}

	/**
	* Creates a new VLSI client.
	 *
	 * @param vimUri
	 *		Endpoint address of the vCenter Server system.
	 * @param asyncContext
	 *		Current request context.
	 * @return VLSI client over HTTP, with an underlying session if an
	 *		asyncContext is provided; null if the context carries no
	 *		usable session.
	*/
	public static Client createVlsiClient(URI vimUri,
			AsyncContext<?> asyncContext) {

		Client vlsiClient = Client.Factory.createClient(
			vimUri,
			versionClass,
			clientConfig
		);

		if (asyncContext == null) {
			return vlsiClient;
		}

		ExecutionContext exCtx
			= asyncContext.getInvocationContext().getExecutionContext();
		ExecutionContext.SecurityContext securityCtx = exCtx.retrieveSecurityContext();
		if (securityCtx == null) {
			logger.info("Invocation without security context. "
				+ "Reporting Unauthenticated.");
			asyncContext.setError(ErrorLib.createUnauthenticated());
			vlsiClient.shutdown();
			return null;
		}

		SessionSecurityContext sessionSecurityCtx
			= SecurityContextFactory.parseSessionSecurityContext(securityCtx);
		if (sessionSecurityCtx == null) {
			logger.info("Invocation without a session context."
				+ "Reporting Unauthenticated.");
			asyncContext.setError(ErrorLib.createUnauthenticated());
			vlsiClient.shutdown();
			return null;
		}
		
		// Assume not null session id.
		char[] sessionIdChars = sessionSecurityCtx.getSessionId();
		// ProtocolBinding wants a String.
		String sessionId = new String(sessionIdChars);

		ProtocolBinding protocolBinding = vlsiClient.getBinding();
		protocolBinding.setSession(protocolBinding.createSession(sessionId));

		return vlsiClient;
	}

	/**
	 * Create a HTTP client configuration that verifies the server
	 * certificate against the client's trust store.
	 * @return
	 */
	private static HttpClientConfiguration createVlsiClientConfiguration() {
		HttpConfiguration httpConfig = HttpConfiguration.Factory.newInstance();

		HttpClientConfiguration retval
			= HttpClientConfiguration.Factory.newInstance();
		retval.setHttpConfiguration(httpConfig);

		return retval;
	}

	/**
	 * Get vmodl type name for a vmodl type.
	 */
	public static TypeName getTypeName(Class<?> clazz) {
		VmodlContext vmodlContext = VmodlContext.getContext();
		return vmodlContext.getVmodlTypeMap().getVmodlType(clazz).getTypeName();
	}

	/**
	 * Get vmodl type name for a wsdl type in given release.
	 */
	public static TypeName getTypeName(String wsdlTypeName) {
		VmodlContext vmodlContext = VmodlContext.getContext();
		VmomiService service = vmodlContext.getVmodlVersionMap().getVersion(versionClass).getService();
		return vmodlContext.getVmodlTypeMap().getVmodlType(wsdlTypeName, service).getTypeName();
	}

	/**
	 * Wait for a given task to be complete. Busy waits every 100ms. Returns
	 * the result if successful, or throws the task error. Can be interrupted.
	 * @param vlsiClient
	 * @param task
	 * @return
	 * @throws Exception
	 */
	public static Object waitForTask(Client vlsiClient, ManagedObjectReference task)
		throws Exception
	{
		while (true) {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			Task taskStub = (Task)vlsiClient.createStub(Task.class, task);
			TaskInfo taskInfo = taskStub.getInfo();
			TaskInfo.State state = taskInfo.getState();
			if (state == TaskInfo.State.error) {
				throw taskInfo.getError();
			} else if (state == TaskInfo.State.success) {
				return taskInfo.getResult();
			}
			Thread.sleep(100);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends ManagedObject> T createStub(
		Client vlsiClient,
		String moId,
		String moType,
		Class<T> clazz
	) {
		ManagedObjectReference mor
			= new ManagedObjectReference(moType, moId, null);
		return (T) vlsiClient.createStub(clazz, mor);
	}
}
