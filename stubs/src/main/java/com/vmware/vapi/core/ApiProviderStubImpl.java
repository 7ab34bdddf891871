/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.provider.local.LocalProvider;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/** Asks a provider for its services through the introspection service, and waits for the answer. */
public class ApiProviderStubImpl implements ApiProviderStub {
    private final ApiProvider provider;

    public ApiProviderStubImpl(ApiProvider provider) {
        this.provider = provider;
    }

    @Override
    public Set<InterfaceIdentifier> getInterfaceIdentifiers() {
        final CompletableFuture<MethodResult> future = new CompletableFuture<>();
        provider.invoke(LocalProvider.INTROSPECTION_SERVICE, LocalProvider.LIST_OPERATION,
                new StructValue("operation-input"), new ExecutionContext(), new AsyncHandle<MethodResult>() {
                    @Override
                    public void updateProgress(DataValue progress) {
                    }

                    @Override
                    public void setResult(MethodResult result) {
                        future.complete(result);
                    }

                    @Override
                    public void setError(RuntimeException error) {
                        future.completeExceptionally(error);
                    }
                });
        MethodResult result;
        try {
            result = future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        }
        if (!result.success()) {
            throw (RuntimeException) new TypeConverterImpl().convertToJava(result.getError(), RuntimeException.class);
        }
        Set<InterfaceIdentifier> ids = new LinkedHashSet<>();
        DataValue output = result.getOutput();
        if (output instanceof OptionalValue) {
            output = ((OptionalValue) output).getValue();
        }
        for (DataValue id : (ListValue) output) {
            ids.add(new InterfaceIdentifier(((StringValue) id).getValue()));
        }
        return ids;
    }
}
