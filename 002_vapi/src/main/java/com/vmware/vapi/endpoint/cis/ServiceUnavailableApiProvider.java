/*
 * Answers every invocation, whatever the service, operation or input, with a ServiceUnavailable
 * error that carries one localized message looked up by a fixed key. The result is delivered
 * synchronously through the supplied handle, with a null output value.
 */
package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.ServiceUnavailable;

import java.util.Arrays;

/**
 * Provider returning ServiceUnavailable error for all calls.
 */
public class ServiceUnavailableApiProvider implements ApiProvider {

    private LocalizableMessageFactory localizableMessageFactory;

    public ServiceUnavailableApiProvider(LocalizableMessageFactory
            localizableMessageFactory) {
        this.localizableMessageFactory = localizableMessageFactory;
    }

    @Override
    public void invoke(String serviceId, String operationId, DataValue input,
                       ExecutionContext ctx, AsyncHandle<MethodResult> asyncHandle) {
        // The message is fetched anew on every call from the factory given to the constructor.
        LocalizableMessage localizableMessage = this.localizableMessageFactory
                .getLocalizableMessage("com.vmware.vapi.endpoint.service.unavailable");

        // The error binding is turned into its generic data form, which the next line casts to
        // ErrorValue for the method result.
        StructValue structValue = new ServiceUnavailable(
                Arrays.asList(localizableMessage), null)._getDataValue();

        asyncHandle.setResult(new MethodResult(null, (ErrorValue)structValue));
    }
}
