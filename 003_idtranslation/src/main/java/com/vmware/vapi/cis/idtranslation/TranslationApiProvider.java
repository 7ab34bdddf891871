/*
 * Decorates another API provider so that each request's IDs are rewritten by the
 * DataValueTranslator's input transformer before forwarding, and each result's IDs by its output
 * transformer on the way back. invoke first asks requireTranslation. On that path it transforms
 * the input struct, then wraps the caller's AsyncHandle so the result is translated inside
 * setResult before being passed on. An IllegalStateException from the translator becomes a
 * ServiceUnavailable error: thrown directly for the request, delivered through setError for the
 * result.
 */
package com.vmware.vapi.cis.idtranslation;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.std.errors.ServiceUnavailable;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an apiprovider that performs id translation
 */
public class TranslationApiProvider extends DecoratorApiProvider {

    /**
     * A key used to pass the "require-routing" property via the invocation context
     */
    public static final String REQUIRE_ROUTING = "require-routing";
    private static final Logger logger = LoggerFactory
            .getLogger(TranslationApiProvider.class);
    /**
     * Used in both directions: request structs on the way in, method results on the way out.
     */
    private DataValueTranslator dataValueTranslator;

    /**
     * Constructor
     *
     * @param decoratedProvider The apiprovider to decorate
     * @param dataValueTranslator DataValueTranslator
     *
     */
    public TranslationApiProvider(ApiProvider decoratedProvider,
            final DataValueTranslator dataValueTranslator ) {
        super(decoratedProvider);
        this.dataValueTranslator = dataValueTranslator;
    }

    @Override
    public void invoke(final String serviceId, final String operationId,
            DataValue input, ExecutionContext ctx,
            final AsyncHandle<MethodResult> asyncHandle) {
        // Translation runs by default; only a require-routing property that parses to true skips
        // it.
        if (requireTranslation(ctx)) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format(
                        "Performing ID translation for method %s.%s", serviceId,
                        operationId));
            }
            StructValue value;
            try {
                // The cast assumes the operation input is a struct; the translator edits it in
                // place and returns the same object.
                value = this.dataValueTranslator.transform((StructValue) input,
                        serviceId, operationId);
            } catch (IllegalStateException e) {
                logger.error("Unable to apply id transformation", e);
                // Thrown synchronously, so the decorated provider is never invoked and the
                // caller's handle receives nothing.
                throw this.serviceUnavailable();
            }
            AsyncHandle<MethodResult> newAsyncHandle = new AsyncHandle<MethodResult>() {
                @Override
                public void updateProgress(DataValue progress) {
                    asyncHandle.updateProgress(progress);
                }

                @Override
                public void setResult(MethodResult result) {
                    try {
                        // Failed results are translated too: their error fields pass through the
                        // output transformer under the error's name.
                        MethodResult transformedResult =
                                TranslationApiProvider.this.dataValueTranslator
                                        .transform(result, serviceId, operationId);
                        asyncHandle.setResult(transformedResult);
                    } catch (IllegalStateException e) {
                        logger.error("Unable to apply id transformation", e);
                        // The untranslated result is dropped; the caller sees only
                        // ServiceUnavailable.
                        asyncHandle.setError(TranslationApiProvider.this.serviceUnavailable());
                    }
                }

                @Override
                public void setError(RuntimeException error) {
                    // Errors raised by the decorated provider are passed on without translation.
                    asyncHandle.setError(error);
                }
            };
            super.invoke(serviceId, operationId, value, ctx, newAsyncHandle);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Executing method %s.%s withtout "
                        + "ID translation.", serviceId, operationId));
            }
            super.invoke(serviceId, operationId, input, ctx, asyncHandle);
        }
    }

    private ServiceUnavailable serviceUnavailable() {
        logger.trace("Throwing ServiceUnavailable");
        // Built with no localizable messages.
        return new ServiceUnavailable.Builder(Collections.<com.vmware.vapi.std.LocalizableMessage>emptyList()).build();
    }

    private boolean requireTranslation(ExecutionContext ctx) {
        // Boolean.parseBoolean returns false for null and for any text other than a
        // case-insensitive "true", so a missing property also means translate.
        if (ctx.retrieveApplicationData() == null ||
                !Boolean.parseBoolean(ctx.retrieveApplicationData().getAllProperties().get(REQUIRE_ROUTING))) {
            return true;
        }
        return false;
    }
}
