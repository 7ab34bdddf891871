package com.vmware.vapi.endpoint.auth;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;

/**
 * Implementations of this interface have additional logic for transforming the
 * SecurityContext within an ExecutionContext before the method is invoked.
 */
public interface EndpointSecurityContextTransformer {
    /**
     * Determines if the ExecutionContext can be transformed according to this
     * transformers internal logic
     *
     * @param methodId method identifier
     * @param securityContext the SecurityContext to be transformed
     * @param masterSession current master session
     * @param schemeProvider authentication scheme provider
     * @return true, if the context can be transformed, false otherwise
     */
    public boolean canTransform(
            MethodIdentifier methodId,
            ExecutionContext.SecurityContext securityContext,
            MasterSession masterSession, SecuritySchemeProvider schemeProvider);

    /**
     * Transforms an ExecutionContext and invokes the method.
     *
     * @param executionContext the ExecutionContext to be transformed and
     * invoked
     * @param methodId method identifier
     * @param input method input parameters
     * @param masterSession current master session
     * @param schemeProvider authentication scheme provider
     * @param localProvider API provider for locally installed services
     * @param endpointProvider API provider for endpoint framework services
     * @param handle the AsyncHandle to be used for the invocation
     */
    public void transformAndInvoke(
            ExecutionContext executionContext,
            MethodIdentifier methodId,
            DataValue input,
            MasterSession masterSession,
            SecuritySchemeProvider schemeProvider,
            ApiProvider localProvider,
            ApiProvider endpointProvider,
            AsyncHandle<MethodResult> handle);
}
