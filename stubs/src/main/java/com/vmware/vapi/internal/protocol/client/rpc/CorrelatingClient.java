/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.internal.protocol.client.rpc;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.internal.core.abort.AbortHandleImpl;

import java.io.InputStream;
import java.util.List;

/**
 * A transport that sends one request and hands its response to a callback.
 */
public interface CorrelatingClient {

   void send(SendParams params);

   void close();

   /**
    * Lets a callback stop the transport from delivering more of a response.
    */
   interface TransportControl {
      void cancel();
   }

   /**
    * Receives one response.
    */
   interface ResponseCallback {
      void received(InputStream response, TransportControl control);

      void completed();

      void failed(RuntimeException error);
   }

   /**
    * What is known of a response before its body is read.
    */
   class ResponseCallbackParams {
      private final int statusCode;
      private final String contentType;

      public ResponseCallbackParams(int statusCode, String contentType) {
         this.statusCode = statusCode;
         this.contentType = contentType;
      }

      public int getStatusCode() {
         return statusCode;
      }

      public String getContentType() {
         return contentType;
      }
   }

   /**
    * Makes the callback for a response, or learns that no response came.
    */
   interface ResponseCallbackFactory {
      ResponseCallback createResponseCallback(ResponseCallbackParams params);

      void failed(RuntimeException error);
   }

   /**
    * One request: the operation, its serialized form, its context and where its response goes.
    */
   class SendParams {
      private final String serviceId;
      private final String operationId;
      private final byte[] request;
      private final int requestLength;
      private final ExecutionContext executionContext;
      private final ResponseCallbackFactory cbFactory;
      private final AbortHandleImpl abortHandle;
      private final String contentType;
      private final List<String> acceptedTypes;

      public SendParams(String serviceId, String operationId, byte[] request, int requestLength,
                        ExecutionContext executionContext, ResponseCallbackFactory cbFactory,
                        AbortHandleImpl abortHandle, String contentType,
                        List<String> acceptedTypes) {
         this.serviceId = serviceId;
         this.operationId = operationId;
         this.request = request;
         this.requestLength = requestLength;
         this.executionContext = executionContext;
         this.cbFactory = cbFactory;
         this.abortHandle = abortHandle;
         this.contentType = contentType;
         this.acceptedTypes = acceptedTypes;
      }

      public String getServiceId() {
         return serviceId;
      }

      public String getOperationId() {
         return operationId;
      }

      public byte[] getRequest() {
         return request;
      }

      public int getRequestLength() {
         return requestLength;
      }

      public ExecutionContext getExecutionContext() {
         return executionContext;
      }

      public ResponseCallbackFactory getCbFactory() {
         return cbFactory;
      }

      public AbortHandleImpl getAbortHandle() {
         return abortHandle;
      }

      public String getContentType() {
         return contentType;
      }

      public List<String> getAcceptedTypes() {
         return acceptedTypes;
      }
   }
}
