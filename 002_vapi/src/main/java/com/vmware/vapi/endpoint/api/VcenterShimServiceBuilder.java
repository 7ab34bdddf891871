/*
 * Registers a ConnectedApiService for the vCenter shim as the singleton shimConnectedService in
 * each new state context. On the initial build it always creates one: it lists the interfaces of
 * the shimLocalProvider bean through the interfaceLoader bean, and wraps that provider so string
 * SAML tokens become token objects before each call. It ties the wrapped provider to a fixed
 * ApiService descriptor built once from four file metadata sources. On rebuild it reuses the
 * instance held by the previous active factory when one exists, so interfaces are not reloaded.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.ErrorValueFactory;
import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.cis.authn.SamlAuthenticationData;
import com.vmware.vapi.cis.authn.SamlTokenSecurityContext;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.sso.context.StsFacade;
import com.vmware.vapi.state.StateBuilder;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Builds more connected service used by the shim for processing of REST request
 */
public class VcenterShimServiceBuilder implements StateBuilder {

    private final static Logger LOGGER = Logger.get(VcenterShimServiceBuilder.class);

    private static final String VCENTER_SHIM_SVC_ID = "vcenter-shim-provider";
    /**
     * Must stay declared before SHIM_METADATA_SVC: static fields initialise in textual order, and
     * createShimService reads this list, which would still be null if it came later.
     */
    private static List<MetadataSource> SHIM_METADATA = Arrays.asList(
            new MetadataSource(
                    "FILE",
                    "com.vmware.vapi.metadata.authentication",
                    "com.vmware.vcenter_metadata.json",
                    "vcenter-shim-autn"),
            new MetadataSource(
                    "FILE",
                    "com.vmware.vapi.metadata.cli",
                    "com.vmware.vcenter_metadata.json",
                    "vcenter-shim-cli"),
            new MetadataSource(
                    "FILE",
                    "com.vmware.vapi.metadata.metamodel",
                    "com.vmware.vcenter_metadata.json",
                    "vcenter-shim-metamodel"),
            new MetadataSource(
                    "FILE",
                    "com.vmware.vapi.metadata.routing",
                    "com.vmware.vcenter_metadata.json",
                    "vcenter-shim-route")
    );

    private static final ApiService SHIM_METADATA_SVC = createShimService();

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext) throws Exception {
        LOGGER.debug("buildInitial()");
        // A fresh, empty factory is passed as the active one, so containsBean finds nothing and a
        // new connected service is always created here.
        registerShimConnectedSvc(new DefaultListableBeanFactory(), stateBeansContext);
    }

    @Override
    public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext) throws Exception {
        LOGGER.debug("rebuildl()");
        registerShimConnectedSvc(active, stateBeansContext);
        return RebuildResult.NONE;
    }

    /**
     * Whichever way it is obtained, the service is registered directly as a singleton in the
     * current context so later builders can fetch it by name. Spring rejects the registration if
     * that context already binds shimConnectedService.
     */
    private void registerShimConnectedSvc(BeanFactory active, GenericApplicationContext currentContext) {
        ConnectedApiService shimConnected;
        if (active.containsBean("shimConnectedService")) {
            shimConnected = (ConnectedApiService) active.getBean("shimConnectedService", ConnectedApiService.class);
        } else {
            shimConnected = createShimConnectedSvc(currentContext);
        }
        currentContext.getBeanFactory().registerSingleton("shimConnectedService", shimConnected);
    }


    /**
     * The shim is included in the local rpc service container - it does not have a remote URL
     */
    private static ApiService createShimService() {
        ApiConnection conn = new ApiConnection();
        conn.setName("vcenter-shim");
        String key = "vcenter-shim-key";
        // The URL field holds a plain key string rather than an address. The service id and
        // metadata list are shared by every connected service this builder creates.
        conn.setUrl(key);
        ApiService apiService = new ApiService(VCENTER_SHIM_SVC_ID, conn, SHIM_METADATA);
        return apiService;
    }

    private ConnectedApiService createShimConnectedSvc(GenericApplicationContext beansContext) {
        final ApiProvider shimProvider = getVcenterShimApiProvider(beansContext);
        final InterfaceLoader ifaceLoader = getInterfaceLoader(beansContext);
        // Service names are the string forms of the interface identifiers; the set is presized to
        // the interface count.
        Set<InterfaceIdentifier> interfaces = ifaceLoader.getInterfaces(shimProvider);
        final Set<String> services = new HashSet<>(interfaces.size());
        for (InterfaceIdentifier iface : interfaces) {
            services.add(iface.toString());
        }
        // No shim service is marked non-aggregable.
        final Set<String> nonAggregable = Collections.emptySet();

        final StsFacade stsFacade = getStsFacade(beansContext);

        // Tie-up the vcenter shim api pointer to the authentication needed to connect to it
        final ApiProvider decorated = new TokenDeserializingApiProvider(shimProvider, stsFacade);
        // Callers reach the shim only through the decorator, so every invocation goes through its
        // token handling.
        ConnectedApiService connected = new ConnectedApiService(
                SHIM_METADATA_SVC, decorated, services, nonAggregable);
        return connected;
    }

    private StsFacade getStsFacade(GenericApplicationContext ctxt) {
        return (StsFacade) ctxt.getBean("localStsFacade", StsFacade.class);
    }

    private ApiProvider getVcenterShimApiProvider(BeanFactory context) {
        return (ApiProvider) context.getBean("shimLocalProvider", ApiProvider.class);
    }

    private InterfaceLoader getInterfaceLoader(BeanFactory context) {
        return (InterfaceLoader) context.getBean("interfaceLoader", InterfaceLoader.class);
    }

    @Override
    public String name() {
        return "vcenter-shim-service-builder";
    }


    /**
     * Decoding security context before invoking the decorated provider by
     * de-serializing the token.
     */
    static class TokenDeserializingApiProvider extends DecoratorApiProvider {

        /**
         * Built once per provider instance and returned for every failed token conversion; the
         * message key takes no arguments.
         */
        final ErrorValue INTERNAL_ERR = ErrorValueFactory.buildErrorValue(
                "com.vmware.vapi.std.errors.internal_server_error",
                new Message[] { MessageFactory.getMessage(
                        "com.vmware.vapi.endpoint.api.shim.cannotloadtoken", new String[0]) });

        private final StsFacade facade;

        public TokenDeserializingApiProvider(ApiProvider decoratedProvider, StsFacade facade) {
            super(decoratedProvider);
            this.facade = facade;
        }

        /**
         * Calls are forwarded unchanged when there is no execution context, no security context,
         * or a samlToken property that is not a String (absent, null, or already an object). A
         * String token is deserialized through the STS facade and paired with the private key read
         * from the original security context. The pair forms a new SAML security context, and
         * application and runtime data are carried over unchanged.
         */
        @Override
        public void invoke(String serviceId, String operationId,
                           DataValue input, ExecutionContext ctx,
                           AsyncHandle<MethodResult> asyncHandle) {
            if (ctx == null) {
                LOGGER.debug("Calling {0} {1} with null exec ctxt", serviceId, operationId);
                super.invoke(serviceId, operationId, input, ctx, asyncHandle);
            } else {
                ExecutionContext.SecurityContext security = ctx.retrieveSecurityContext();
                if (security == null) {
                    LOGGER.debug("Calling {0} {1} with null security ctxt", serviceId, operationId);
                    super.invoke(serviceId, operationId, input, ctx, asyncHandle);
                } else {
                    Object token = security.getProperty("samlToken");
                    if (token instanceof String) {
                        ExecutionContext.ApplicationData appData = ctx.retrieveApplicationData();
                        ExecutionContext.RuntimeData rtData = ctx.retrieveRuntimeData();
                        // The try also covers the forwarded call, so a RuntimeException thrown by
                        // the decorated provider itself is reported as the same
                        // internal-server-error result instead of propagating.
                        try {
                            LOGGER.debug("Calling {0} {1} with SAML security ctxt", serviceId, operationId);
                            SamlToken saml = facade.deserializeToken((String) token);
                            SamlAuthenticationData authnData = SamlAuthenticationData.createInstance(security);
                            PrivateKey key = authnData.getPrivateKey();
                            ExecutionContext.SecurityContext newSec = new SamlTokenSecurityContext(saml, key);
                            ExecutionContext newCtxt = new ExecutionContext(appData, newSec, rtData);
                            super.invoke(serviceId, operationId, input, newCtxt, asyncHandle);
                        } catch (RuntimeException | InvalidTokenException e) {
                            LOGGER.warn(e, "Failed decode token in order to call {0} {1}", serviceId, operationId);
                            // The caller is answered through the handle with an error result
                            // rather than seeing an exception from this method.
                            asyncHandle.setResult(MethodResult.newErrorResult(INTERNAL_ERR));
                        }
                    } else {
                        LOGGER.debug("Calling {0} {1} with non-SAML string ctxt", serviceId, operationId);
                        super.invoke(serviceId, operationId, input, ctx, asyncHandle);
                    }
                }
            }
        }
    }
}
