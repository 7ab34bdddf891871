/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.Names;
import com.vmware.vapi.internal.bindings.TypeConverter;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.std.Progress;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutionException;

/**
 * Makes client stubs of binding interfaces: each call becomes a call on the ApiProvider, with the
 * service id of the interface and the operation id of the method ({@link Names}); the arguments
 * go by parameter name in one input structure, except an {@link InvocationConfig} (its execution
 * context is sent) and an {@link AsyncCallback} (the call then answers it instead of returning).
 * A blocking call returns the converted output or throws the error converted back to its class.
 */
public class StubFactory {
    private static final TypeConverter CONVERTER = new TypeConverterImpl();
    private final ApiProvider apiProvider;

    public StubFactory(ApiProvider apiProvider) {
        this.apiProvider = apiProvider;
    }

    public <T> T createStub(Class<T> bindingInterface) {
        return createStub(bindingInterface, new StubConfiguration());
    }

    public <T> T createStub(Class<T> bindingInterface, StubConfiguration config) {
        final String serviceId = Names.serviceId(bindingInterface);
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args, serviceId);
            }
            return call(serviceId, method, args == null ? new Object[0] : args, config);
        };
        return bindingInterface.cast(Proxy.newProxyInstance(bindingInterface.getClassLoader(),
                new Class<?>[] { bindingInterface }, handler));
    }

    private static Object objectMethod(Object proxy, Method method, Object[] args, String serviceId) {
        switch (method.getName()) {
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        default:
            return "stub of " + serviceId;
        }
    }

    private Object call(String serviceId, Method method, Object[] args, StubConfiguration config)
            throws Throwable {
        StructValue input = new StructValue("operation-input");
        ExecutionContext ctx = new ExecutionContext(null, config.getSecurityContext());
        AsyncCallback<Object> callback = null;
        Type resultType = method.getGenericReturnType();
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof InvocationConfig) {
                ctx = ((InvocationConfig) args[i]).getExecutionContext();
            } else if (AsyncCallback.class.isAssignableFrom(method.getParameterTypes()[i])) {
                @SuppressWarnings("unchecked")
                AsyncCallback<Object> given = (AsyncCallback<Object>) args[i];
                callback = given;
                Type callbackType = method.getGenericParameterTypes()[i];
                resultType = callbackType instanceof ParameterizedType
                        ? ((ParameterizedType) callbackType).getActualTypeArguments()[0] : Object.class;
            } else {
                input.setField(Names.snakeCase(method.getParameters()[i].getName()), CONVERTER.convertToVapi(args[i]));
            }
        }
        if (callback != null) {
            apiProvider.invoke(serviceId, Names.snakeCase(method.getName()), input, ctx,
                    new CallbackHandle(callback, resultType));
            return null;
        }
        java.util.concurrent.CompletableFuture<Object> future = new java.util.concurrent.CompletableFuture<>();
        apiProvider.invoke(serviceId, Names.snakeCase(method.getName()), input, ctx,
                new CallbackHandle(new AsyncCallback<Object>() {
                    @Override
                    public void onResult(Object result) {
                        future.complete(result);
                    }

                    @Override
                    public void onError(RuntimeException error) {
                        future.completeExceptionally(error);
                    }
                }, resultType));
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    /** Passes a provider's answer to a callback, converted to the binding types. */
    private static final class CallbackHandle extends AsyncHandle<MethodResult> {
        private final AsyncCallback<Object> callback;
        private final Type resultType;

        CallbackHandle(AsyncCallback<Object> callback, Type resultType) {
            this.callback = callback;
            this.resultType = resultType;
        }

        @Override
        public void updateProgress(DataValue progress) {
            callback.onProgress((Progress) CONVERTER.convertToJava(progress, Progress.class));
        }

        @Override
        public void setResult(MethodResult result) {
            Object converted;
            try {
                converted = result.success()
                        ? (resultType == void.class || resultType == Void.class ? null
                                : CONVERTER.convertToJava(result.getOutput(), resultType))
                        : CONVERTER.convertToJava(result.getError(), RuntimeException.class);
            } catch (RuntimeException e) {
                callback.onError(e);
                return;
            }
            if (result.success()) {
                callback.onResult(converted);
            } else {
                callback.onError((RuntimeException) converted);
            }
        }

        @Override
        public void setError(RuntimeException error) {
            callback.onError(error);
        }
    }
}
