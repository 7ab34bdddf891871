/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.provider.local;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.provider.ApiInterface;
import com.vmware.vapi.provider.ProviderApiInterface;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves calls from the ApiInterfaces it holds, chosen by service id. Elements of the list that
 * are not ApiInterfaces are taken as {@code *Provider} implementations and adapted by
 * {@link ProviderApiInterface}. It also answers {@value #INTROSPECTION_SERVICE}.list with the ids
 * of its services.
 */
public class LocalProvider implements ApiProvider {
    public static final String INTROSPECTION_SERVICE = "com.vmware.vapi.std.introspection.service";
    public static final String LIST_OPERATION = "list";
    private final Map<String, ApiInterface> interfaces = new LinkedHashMap<>();

    public LocalProvider(List<?> interfaces) {
        for (Object element : interfaces) {
            ApiInterface iface = element instanceof ApiInterface ? (ApiInterface) element
                    : new ProviderApiInterface(element);
            this.interfaces.put(iface.getIdentifier().getName(), iface);
        }
    }

    public Set<InterfaceIdentifier> getInterfaceIdentifiers(ExecutionContext ctx) {
        Set<InterfaceIdentifier> ids = new LinkedHashSet<>();
        for (ApiInterface iface : interfaces.values()) {
            ids.add(iface.getIdentifier());
        }
        return ids;
    }

    public List<ApiInterface> getInterfaces() {
        return Collections.unmodifiableList(new java.util.ArrayList<>(interfaces.values()));
    }

    @Override
    public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
            AsyncHandle<MethodResult> asyncHandle) {
        if (INTROSPECTION_SERVICE.equals(serviceId) && LIST_OPERATION.equals(operationId)) {
            ListValue ids = new ListValue();
            for (String id : interfaces.keySet()) {
                ids.add(new StringValue(id));
            }
            asyncHandle.setResult(MethodResult.newResult(ids));
            return;
        }
        ApiInterface iface = interfaces.get(serviceId);
        if (iface == null) {
            LocalizableMessage message = new LocalizableMessage.Builder("vapi.method.input.invalid.interface",
                    "Unknown service " + serviceId, Arrays.asList(serviceId)).build();
            asyncHandle.setResult(MethodResult.newErrorResult(
                    new NotFound.Builder().setMessages(Collections.singletonList(message)).build()._getDataValue()));
            return;
        }
        iface.invoke(ctx, new MethodIdentifier(iface.getIdentifier(), operationId), input, asyncHandle);
    }
}
