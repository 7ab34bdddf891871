package com.vmware.vsphereshim.lib;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vim.binding.vim.ServiceInstance;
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
import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * Utility object for reusing logic for getting VLSI client: static mappings and client configuration 
 *
 */
public class VlsiUtil {

    private static final StringFormattingLogger logger =
            StringFormattingLogger.get(VlsiUtil.class);

    static {
        try {
            // A context that is already loaded is tolerated and only logged, so loading this class
            // twice or alongside other VMODL users does not fail.
            VmodlContext.initContext(new String[]{ "com.vmware.vim.binding.vim" }, true);
        } catch (VmodlAlreadyLoadedException ex) {
            logger.debug("Vmodl context init failed");
        }
    }

    /**
     * The same version is used both for creating clients and for resolving WSDL type names, so the
     * two stay consistent.
     */
    public static final Class<?> versionClass = com.vmware.vim.binding.vim.version.version11.class;

    private final URI vimUri; 
    private String serverGuid;
    private final HttpClientConfiguration clientConfig;

    /***
     * Create the object used to assist with interaction with VLSI.
     * @param executor used for non-blocking communication
     * @param vimUri URI pointing to the VLSI that should be used by the client
     */
    public static VlsiUtil createVlsiUtil(ExecutorService executor, URI vimUri) {
        HttpClientConfiguration clientConfig = createVlsiClientConfiguration(executor);
        // The GUID starts as null and is loaded on demand by getServerGuid.
        return new VlsiUtil(clientConfig, vimUri, null);
    } 

    private VlsiUtil(
        HttpClientConfiguration clientConfig,
        URI vimUri,
        String serverGuid) {
            this.vimUri = vimUri;
            this.clientConfig = clientConfig;
            this.serverGuid = serverGuid;
        }

    /**
     * Create vlsi client which is ready to be used for invocation under the given context.
     * @return null if error is set, otherwise ready to use VLSI client under provided context
     */
    public Client createVlsiClient(AsyncContext<?> asyncContext) {
        return createVlsiClient(asyncContext, versionClass);
    }

    /**
     * Same as {@link #createVlsiClient(AsyncContext)}, for the given VMODL version.
     */
    public Client createVlsiClient(AsyncContext<?> asyncContext, Class<?> version) {
        Client client = Client.Factory.createClient(vimUri, version, clientConfig);

        // set session under which the operation will be invoked
        if (asyncContext != null) {
            ExecutionContext executionContext =
                    asyncContext.getInvocationContext().getExecutionContext();
            ExecutionContext.SecurityContext securityContext = executionContext.retrieveSecurityContext();

            if (securityContext == null) {
                logger.info("Invocation without security context. Reporting Unauthenticated.");
                // Callers must check for null: the failure is reported through the async context
                // rather than thrown.
                asyncContext.setError(ErrorLib.createUnauthenticated());
                client.shutdown();
                return null;
            } 

            SessionSecurityContext sessionContext =
                    SecurityContextFactory.parseSessionSecurityContext(securityContext);

            if (sessionContext == null) {
                logger.info("Invocation without a session context." +
                        "Reporting Unauthenticated.");
                asyncContext.setError(ErrorLib.createUnauthenticated());
                client.shutdown();
                return null;
            } 

            // The binding expects the session ID as a String.
            char[] sessionIdChars = sessionContext.getSessionId();
            String sessionId = new String(sessionIdChars);

            // set the session on the client in order to
            // connect to server with the proper sessionId
            ProtocolBinding binding = client.getBinding();

            // Without this session the client would call the server unauthenticated instead of as
            // the invoking user.
            binding.setSession(binding.createSession(sessionId));
        }
        // With a null async context the client is returned without any session.
        return client;
    }

    /**
     * Provides configuration required by any VLSI operation client configuration
     * @param executor used for non-blocking communication
     */
    private static HttpClientConfiguration createVlsiClientConfiguration(ExecutorService executor) {
        HttpConfiguration httpConfig = HttpConfiguration.Factory.newInstance();
        // Non-blocking IO relies on the executor set below to run the callbacks.
        httpConfig.setNonBlockingIo(true);

        HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
        clientConfig.setHttpConfiguration(httpConfig);
        clientConfig.setExecutor(executor);
        return clientConfig;
    }

    /**
     * Returns VMODL TypeName of the provided class
     */
    public static TypeName getTypeName(Class<?> clazz) {
        VmodlContext context = VmodlContext.getContext();
        return context.getVmodlTypeMap().getVmodlType(clazz).getTypeName();
    }

    /**
     * Returns VMOMI TypeName of the provided WSDL type name under the current version
     */
    public static TypeName getTypeName(String wsdlTypeName) {
        VmodlContext context = VmodlContext.getContext();
        VmomiService service = context.getVmodlVersionMap().getVersion(versionClass).getService();
        return context.getVmodlTypeMap().getVmodlType(wsdlTypeName, service).getTypeName();
    }


    /**
     * Returns WsdlName of the provided class
     */
    public static String getWsdlName(Class<?> clazz) {
        VmodlContext context = VmodlContext.getContext();
        return context.getVmodlTypeMap().getVmodlType(clazz).getWsdlName();
    }

    /**
     * Creates VLSI Stub
     */
    public static <T extends ManagedObject> T createStub(Client vlsiClient, String moId, String moType, Class<T> clazz) {
        ManagedObjectReference moRef = new ManagedObjectReference(moType, moId, null);
        T stub = vlsiClient.createStub(clazz, moRef);
        return stub;
    }

    private static String loadServerGuid(HttpClientConfiguration clientConfig, URI vimUri) {
        Client client = Client.Factory.createClient(vimUri, versionClass, clientConfig);
        try {
            ServiceInstance si = VlsiUtil.createStub(client, "ServiceInstance", "ServiceInstance", ServiceInstance.class);
            // This queries the server with a client created without a session, so it does not depend
            // on any caller's session.
            return si.getContent().about.instanceUuid;
        } finally {
            client.shutdown();
        }
    }

    /**
     * Returns the lazily loaded UUID of the server
     */
    public String getServerGuid() {
        // The GUID is fetched only on first use; if the fetch throws, the field stays null and the
        // next call tries again.
        if (serverGuid == null) {
            serverGuid = loadServerGuid(clientConfig, vimUri);
        }
        return serverGuid;
    }

    public String moIdToGlobalCisId(String moId) {
        // Appends the server GUID, so moId "vm-42" on server "abc" becomes "vm-42:abc"; the first
        // call may contact the server.
        return moId + ":" + getServerGuid();
    }

    /**
     * Converts collection of moIds to array of globalCisIds
     */
    public String[] moIdToGlobalCisId(Collection<String> moIds) {
        // Results follow the collection's iteration order; an empty collection gives an empty
        // array.
        String[] cisIds = new String[moIds.size()];
        int i = 0;
        for (String moId : moIds) {
            cisIds[i++] = moIdToGlobalCisId(moId);
        }
        return cisIds;
    }

    /**
     * Converts an id given as a moId or as a globalCisId to a globalCisId.
     */
    public String idToGlobalCisId(String id) {
        return id.contains(":") ? id : moIdToGlobalCisId(id);
    }

    /**
     * Converts an id given as a moId or as a globalCisId to a moId.
     */
    public String idToMoid(String id) {
        return globalCisIdToMoid(id);
    }

    public String globalCisIdToMoid(String globalId) {
        // Returns the text before the first colon, so "vm-42:abc" gives "vm-42"; input without a
        // colon comes back whole.
        return globalId.split(":")[0];
    }

}
