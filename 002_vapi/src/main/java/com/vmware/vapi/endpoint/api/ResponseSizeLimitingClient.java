/*
 * Wraps a correlating client so that every response is checked against a byte limit before
 * reaching the caller's callback. send rebuilds the send parameters with a callback factory that
 * wraps each created callback in a size-limiting one, leaving every other parameter as it was.
 * Close calls and failure notifications pass straight through.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.endpoint.common.UnacceptableResponseException;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.internal.protocol.client.rpc.CorrelatingClient;

import java.io.IOException;
import java.io.InputStream;

public class ResponseSizeLimitingClient implements CorrelatingClient {
    private final static Logger LOGGER = Logger.get(ResponseSizeLimitingClient.class);
    public CorrelatingClient decorated;
    private int maxAllowedSizeBytes;

    public ResponseSizeLimitingClient(CorrelatingClient decorated, int maxAllowedSizeBytes) {
        this.decorated = decorated;
        this.maxAllowedSizeBytes = maxAllowedSizeBytes;
    }

    @Override
    public void send(final SendParams params) {
        final ResponseCallbackFactory factory = params.getCbFactory();
        ResponseCallbackFactory decoratedFactory = new ResponseCallbackFactory() {
            @Override
            public ResponseCallback createResponseCallback(ResponseCallbackParams callbackParams) {
                // A fresh limiting wrapper per created callback, so the limit applies to each
                // response separately.
                return new ResponseSizeLimitingCallback(factory.createResponseCallback(callbackParams));
            }

            @Override
            public void failed(RuntimeException error) {
                factory.failed(error);
            }
        };

        SendParams sendParams = new SendParams(params.getServiceId(), params.getOperationId(),
                params.getRequest(), params.getRequestLength(),
                params.getExecutionContext(), decoratedFactory, params.getAbortHandle(),
                params.getContentType(), params.getAcceptedTypes());

        decorated.send(sendParams);
    }

    @Override
    public void close() {
        decorated.close();
    }

    class ResponseSizeLimitingCallback implements ResponseCallback {
        private ResponseCallback decoratedCb;

        public ResponseSizeLimitingCallback(ResponseCallback decoratedCb) {
            this.decoratedCb = decoratedCb;
        }

        @Override
        public void failed(RuntimeException error) {
            decoratedCb.failed(error);
        }

        @Override
        public void received(InputStream response, TransportControl control) {
            // Stays 0 if available() throws, which lets the response through unchecked.
            int available = 0;

            try {
                // available() reports the bytes readable without blocking, which for a streamed
                // body can be fewer than the whole response.
                available = response.available();
            } catch (IOException e) {
                LOGGER.error("Unable to check response size", e);
            }

            // Example: with a limit of 1000 and 1500 bytes available, the error reads "Response
            // size 1500b is greater than allowed 1000b"; exactly 1000 bytes passes.
            if (available > maxAllowedSizeBytes) {
                UnacceptableResponseException error = new UnacceptableResponseException(
                        String.format("Response size %sb is greater than allowed %sb",
                                available, maxAllowedSizeBytes));
                // The stream is not forwarded; the wrapped callback gets only the failure.
                failed(error);
            } else {
                decoratedCb.received(response, control);
            }
        }

        @Override
        public void completed() {
            decoratedCb.completed();
        }
    }
}
