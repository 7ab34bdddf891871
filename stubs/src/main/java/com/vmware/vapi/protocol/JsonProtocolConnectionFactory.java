/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ApiProviderStub;
import com.vmware.vapi.core.ApiProviderStubImpl;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.internal.protocol.client.rpc.CorrelatingClient;
import com.vmware.vapi.internal.protocol.client.rpc.http.ApacheHttpAsyncClientTransport;
import com.vmware.vapi.internal.protocol.common.json.JsonRpc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;

/**
 * Opens JSON-RPC over HTTP connections: each call on a connection's provider is sent as one
 * JSON-RPC request and completed with the JSON-RPC response.
 */
public class JsonProtocolConnectionFactory implements ProtocolConnectionFactory {

   private final AtomicLong ids = new AtomicLong();

   @Override
   public ProtocolConnection getHttpConnection(String uri, ClientConfiguration clientConfig,
                                               HttpConfiguration httpConfig) {
      final CorrelatingClient transport = createHttpTransport(uri, clientConfig, httpConfig);
      final ApiProvider provider = new JsonRpcProvider(transport);
      return new ProtocolConnection() {
         @Override
         public ApiProvider getApiProvider() {
            return provider;
         }

         @Override
         public ApiProviderStub getApiProviderStub() {
            return new ApiProviderStubImpl(provider);
         }

         @Override
         public void disconnect() {
            transport.close();
         }
      };
   }

   /**
    * The transport the connection sends its requests with; by default a started HTTP client
    * of its own.
    */
   protected CorrelatingClient createHttpTransport(String uri, ClientConfiguration clientConfig,
                                                   HttpConfiguration httpConfig) {
      // This stub ignores clientConfig and httpConfig and builds the client with HttpAsyncClients
      // defaults, so the timeouts, connection limits, thread count, keep-alive and SSL settings
      // passed in have no effect here. The vAPI runtime's factory builds its HTTP client from
      // those settings.
      final CloseableHttpAsyncClient client = HttpAsyncClients.createDefault();
      client.start();
      return new ApacheHttpAsyncClientTransport(uri, client, null,
            HttpConfiguration.Protocol.VAPI_JSON_RPC_1_0) {
         @Override
         public void close() {
            try {
               client.close();
            } catch (IOException e) {
               // already closed
            }
         }
      };
   }

   private final class JsonRpcProvider implements ApiProvider {
      private final CorrelatingClient transport;

      JsonRpcProvider(CorrelatingClient transport) {
         this.transport = transport;
      }

      @Override
      public void invoke(String serviceId, String operationId, DataValue input,
                         ExecutionContext ctx, final AsyncHandle<MethodResult> asyncHandle) {
         byte[] request = JsonRpc.writeRequest(ids.incrementAndGet(), serviceId, operationId,
               input, ctx);
         transport.send(new CorrelatingClient.SendParams(serviceId, operationId, request,
               request.length, ctx, new CorrelatingClient.ResponseCallbackFactory() {
                  @Override
                  public CorrelatingClient.ResponseCallback createResponseCallback(
                        CorrelatingClient.ResponseCallbackParams params) {
                     return new ResultCallback(asyncHandle);
                  }

                  @Override
                  public void failed(RuntimeException error) {
                     asyncHandle.setError(error);
                  }
               }, null, JsonRpc.CONTENT_TYPE, Collections.singletonList(JsonRpc.CONTENT_TYPE)));
      }
   }

   /**
    * Completes the call with the response: its result, or the failure.
    */
   private static final class ResultCallback implements CorrelatingClient.ResponseCallback {
      private final AsyncHandle<MethodResult> asyncHandle;
      private MethodResult result;
      private boolean done;

      ResultCallback(AsyncHandle<MethodResult> asyncHandle) {
         this.asyncHandle = asyncHandle;
      }

      @Override
      public void received(InputStream response, CorrelatingClient.TransportControl control) {
         try {
            result = JsonRpc.readResult(response);
         } catch (IOException e) {
            throw new IllegalStateException("Invalid JSON-RPC response", e);
         }
      }

      @Override
      public void completed() {
         if (done) {
            return;
         }
         done = true;
         if (result == null) {
            asyncHandle.setError(new IllegalStateException("Empty JSON-RPC response"));
         } else {
            asyncHandle.setResult(result);
         }
      }

      @Override
      public void failed(RuntimeException error) {
         if (!done) {
            done = true;
            asyncHandle.setError(error);
         }
      }
   }
}
