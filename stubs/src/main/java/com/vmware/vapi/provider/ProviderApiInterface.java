/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.provider;

import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;
import com.vmware.vapi.internal.bindings.Names;
import com.vmware.vapi.internal.bindings.TypeConverter;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The one generic ApiInterface: it hosts any implementation of a {@code *Provider} binding
 * interface. The service id comes from the provider interface ({@link Names#serviceId}); each of
 * its methods whose last parameter is an {@link AsyncContext} is an operation named in snake case;
 * the other parameters are read from the input structure by their names in snake case (the build
 * keeps parameter names). The AsyncContext given to the method completes the AsyncHandle with the
 * converted result (VoidValue for AsyncContext&lt;Void&gt;), or with the error as ErrorValue (an
 * error that is not an API error becomes internal_server_error).
 */
public class ProviderApiInterface implements ApiInterface {
    private static final TypeConverter CONVERTER = new TypeConverterImpl();
    private final Object provider;
    private final InterfaceIdentifier identifier;
    private final Map<String, Method> operations = new LinkedHashMap<>();

    public ProviderApiInterface(Object provider) {
        this.provider = provider;
        Class<?> providerInterface = providerInterface(provider.getClass());
        this.identifier = new InterfaceIdentifier(Names.serviceId(providerInterface));
        for (Method method : providerInterface.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (types.length > 0 && types[types.length - 1] == AsyncContext.class) {
                method.setAccessible(true);
                operations.putIfAbsent(Names.snakeCase(method.getName()), method);
            }
        }
    }

    private static Class<?> providerInterface(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Class<?> iface : c.getInterfaces()) {
                if (iface.getSimpleName().endsWith("Provider")) {
                    return iface;
                }
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " implements no *Provider interface");
    }

    @Override
    public InterfaceIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public InterfaceDefinition getDefinition() {
        Set<MethodIdentifier> methods = new LinkedHashSet<>();
        for (String operation : operations.keySet()) {
            methods.add(new MethodIdentifier(identifier, operation));
        }
        return new InterfaceDefinition(identifier, methods);
    }

    @Override
    public void invoke(ExecutionContext ctx, MethodIdentifier methodId, DataValue input,
            AsyncHandle<MethodResult> asyncHandle) {
        Method method = operations.get(methodId.getName());
        if (method == null) {
            asyncHandle.setResult(MethodResult.newErrorResult(error(new NotFound.Builder()
                    .setMessages(message("vapi.method.input.invalid.method", "Unknown operation "
                            + methodId.getFullyQualifiedName()))
                    .build())));
            return;
        }
        Object[] args;
        try {
            args = arguments(method, input);
        } catch (RuntimeException e) {
            asyncHandle.setResult(MethodResult.newErrorResult(error(new InvalidArgument.Builder()
                    .setMessages(message("vapi.method.input.invalid", "Invalid input for "
                            + methodId.getFullyQualifiedName() + ": " + e.getMessage()))
                    .build())));
            return;
        }
        Type resultType = resultType(method);
        ContextOfCall context = new ContextOfCall(ctx, asyncHandle, resultType);
        args[args.length - 1] = context;
        try {
            method.invoke(provider, args);
        } catch (InvocationTargetException e) {
            context.setError(e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new RuntimeException(e.getCause()));
        } catch (IllegalAccessException e) {
            context.setError(new IllegalStateException(e));
        }
    }

    private static Object[] arguments(Method method, DataValue input) {
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        StructValue struct = input instanceof StructValue ? (StructValue) input : new StructValue("");
        for (int i = 0; i < parameters.length - 1; i++) {
            String name = Names.snakeCase(parameters[i].getName());
            DataValue value = struct.hasField(name) ? struct.getField(name) : null;
            args[i] = CONVERTER.convertToJava(value, parameters[i].getParameterizedType());
        }
        return args;
    }

    private static Type resultType(Method method) {
        Type[] types = method.getGenericParameterTypes();
        Type context = types[types.length - 1];
        return context instanceof ParameterizedType ? ((ParameterizedType) context).getActualTypeArguments()[0]
                : Object.class;
    }

    private static java.util.List<LocalizableMessage> message(String id, String text) {
        return Collections.singletonList(new LocalizableMessage.Builder(id, text, Arrays.asList()).build());
    }

    /** The error as ErrorValue; anything but an API error becomes internal_server_error. */
    static ErrorValue error(RuntimeException error) {
        if (error instanceof ApiError) {
            return ((ApiError) error)._getDataValue();
        }
        return new InternalServerError.Builder()
                .setMessages(message("vapi.provider.error", String.valueOf(error)))
                .build()._getDataValue();
    }

    /** The AsyncContext of one call; only the first answer counts. */
    private static final class ContextOfCall extends AsyncContext<Object> {
        private final InvocationContext invocationContext;
        private final AsyncHandle<MethodResult> asyncHandle;
        private final Type resultType;
        private final AtomicBoolean done = new AtomicBoolean();

        ContextOfCall(ExecutionContext ctx, AsyncHandle<MethodResult> asyncHandle, Type resultType) {
            this.invocationContext = new InvocationContext(ctx == null ? new ExecutionContext() : ctx);
            this.asyncHandle = asyncHandle;
            this.resultType = resultType;
        }

        @Override
        public InvocationContext getInvocationContext() {
            return invocationContext;
        }

        @Override
        public void setResult(Object result) {
            if (done.compareAndSet(false, true)) {
                DataValue output;
                try {
                    output = resultType == Void.class ? VoidValue.INSTANCE : CONVERTER.convertToVapi(result);
                } catch (RuntimeException e) {
                    asyncHandle.setResult(MethodResult.newErrorResult(ProviderApiInterface.error(e)));
                    return;
                }
                asyncHandle.setResult(MethodResult.newResult(output));
            }
        }

        @Override
        public void setError(RuntimeException error) {
            if (done.compareAndSet(false, true)) {
                asyncHandle.setResult(MethodResult.newErrorResult(ProviderApiInterface.error(error)));
            }
        }
    }
}
