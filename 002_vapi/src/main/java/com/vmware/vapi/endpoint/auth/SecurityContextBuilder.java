/*
 * Turns per-component metadata into a lookup from method identifier to the list of authentication
 * schemes declared for that method, and wraps the lookup in a SecuritySchemeProviderImpl.
 * createSchemeProvider passes the input map to buildAuthMetadata, which delegates to
 * buildAccessScheme; that method walks each component's packages, services and operations.
 * buildLocalMetadata works on its own, collecting the method identifiers of local interfaces into
 * a set. The class keeps no mutable state, so one instance can be reused across calls.
 */
package com.vmware.vapi.endpoint.auth;

import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;
import com.vmware.vapi.endpoint.vapi.context.SecuritySchemeProviderImpl;
import com.vmware.vapi.metadata.AuthenticationScheme;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.metadata.PackageInfo;
import com.vmware.vapi.metadata.ServiceInfo;
import com.vmware.vapi.provider.ApiInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Create {@link SecuritySchemeProvider} instance based on metadata retrieved from registered providers at runtime.
 */
public class SecurityContextBuilder {

    private final static Logger LOGGER = Logger.get(SecurityContextBuilder.class);
    public static final String CIS_COMPONENT_IDENTIFIER = "com.vmware.cis";

    /**
     * Creates {@link SecuritySchemeProvider} which provides authentication
     * scheme information for the given components.
     *
     * @param productInfoMap Remote services product info
     * @return authentication metadata adapter
     */
    public SecuritySchemeProvider createSchemeProvider(
            Map<String,ComponentInfoResult> productInfoMap) {
        Map<MethodIdentifier, List<AuthenticationScheme>> accessScheme =
                buildAuthMetadata(productInfoMap);
        return new SecuritySchemeProviderImpl(accessScheme);
    }

    Map<MethodIdentifier, List<AuthenticationScheme>> buildAuthMetadata(Map<String, ComponentInfoResult> metadata) {
        Map<MethodIdentifier, List<AuthenticationScheme>> authMeta =
                buildAccessScheme(metadata);
        return authMeta;
    }

    Set<MethodIdentifier> buildLocalMetadata(List<ApiInterface> localInterfaces) {
        // A HashSet is used, so a method identifier exposed by more than one interface appears
        // only once in the result.
        HashSet<MethodIdentifier> result = new HashSet<MethodIdentifier>();
        for (ApiInterface apiInterface : localInterfaces) {
            for (MethodIdentifier method : apiInterface.getDefinition().getMethodIdentifiers()) {
                result.add(method);
            }
        }
        return result;
    }

    private Map<MethodIdentifier, List<AuthenticationScheme>> buildAccessScheme(Map<String, ComponentInfoResult> metadata) {
        Map<MethodIdentifier, List<AuthenticationScheme>> authMeta =
                new HashMap<MethodIdentifier, List<AuthenticationScheme>>();
        // the CIS component is expected to be the last element
        ArrayList<Map.Entry<String, ComponentInfoResult>> metadataList = new ArrayList<Map.Entry<String, ComponentInfoResult>>(metadata.entrySet());
        // This check runs only when JVM assertions are enabled. It reads the last entry in the
        // map's iteration order, so the caller must pass an ordered map, such as a LinkedHashMap,
        // with the CIS component inserted last.
        assert CIS_COMPONENT_IDENTIFIER.equals(metadataList.get(metadataList.size() - 1).getValue().getComponentInfo().getIdentifier());
        for (Map.Entry<String, ComponentInfoResult> infoEntry : metadataList) {
            ComponentInfoResult productResult = infoEntry.getValue();
            // A component that reports any error is skipped entirely, even if partial component
            // info came back with it; each error is logged only at debug level.
            if (!productResult.getErrors().isEmpty()) {
                LOGGER.debug("Metadata for product {0} not retrieved, due to errors.", infoEntry.getKey());
                for (Exception err : productResult.getErrors()) {
                    LOGGER.debug(err, "Metadata retrieval error.");
                }
                continue;
            }
            if (productResult.getComponentInfo() == null) {
                LOGGER.debug("Metadata (ProductInfo) for product {0} not available", infoEntry.getKey());
                continue;
            }
            for (PackageInfo p : productResult.getComponentInfo().getPackages()) {
                for (ServiceInfo s : p.getServices()) {
                    for (OperationInfo m : s.getOperations()) {
                        MethodIdentifier mi = new MethodIdentifier(
                                new InterfaceIdentifier(m.getServiceIdentifier()),
                                m.getIdentifier());
                        List<AuthenticationScheme> authList = m.getAuthenticationScheme();
                        // A null or empty scheme list is still stored by the put below, so the
                        // method is present in the map with no usable schemes rather than missing
                        // from it.
                        if (authList == null || authList.size() <= 0) {
                            LOGGER.trace("Authentication metadata for {0} is empty.", mi);
                        } else if (LOGGER.isTraceEnabled()) {
                            Iterator<AuthenticationScheme> i = authList.iterator();
                            while (i.hasNext()) {
                                AuthenticationScheme next = i.next();
                                LOGGER.trace(
                                        "{0}, {1}, {2}, {3}",
                                        mi,
                                        next.getServiceName(),
                                        next.getSessionType(),
                                        next.getSessionManager());
                            }
                        }
                        // put overwrites any earlier entry. If two components declare the same
                        // method, the one iterated later wins, so with CIS last its schemes take
                        // precedence.
                        authMeta.put(mi, authList);
                    }
                }
            }
        }
        return authMeta;
    }
}
