/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.protocol.server.msg.json;

import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.internal.protocol.common.json.JsonRpc;
import com.vmware.vapi.protocol.RequestProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Serves JSON-RPC requests with an API provider: each request is read, passed through the
 * request processors, invoked on the provider, and its result written back as JSON-RPC.
 */
public class JsonServerConnection {

   private final ApiProvider provider;
   private final List<RequestProcessor> processors;

   public JsonServerConnection(ApiProvider provider, List<RequestProcessor> processors) {
      this.provider = provider;
      this.processors = processors;
   }

   /**
    * Handles one request; {@code reply} gets the response exactly once, possibly on another
    * thread.
    */
   public void handle(byte[] request, final Consumer<byte[]> reply) {
      final JsonRpc.Request call;
      try {
         call = JsonRpc.readRequest(new ByteArrayInputStream(request));
      } catch (JsonRpc.ProtocolException e) {
         reply.accept(JsonRpc.writeProtocolError(null, e.code, e.getMessage()));
         return;
      } catch (IOException e) {
         reply.accept(JsonRpc.writeProtocolError(null, JsonRpc.INVALID_REQUEST, e.getMessage()));
         return;
      }
      Map<String, Object> security = (call.securityContext == null)
            ? new HashMap<String, Object>() : call.securityContext;
      try {
         for (RequestProcessor processor : processors) {
            processor.process(request, security);
         }
      } catch (RuntimeException e) {
         reply.accept(JsonRpc.writeProtocolError(call.id, JsonRpc.INVALID_REQUEST, e.getMessage()));
         return;
      }
      ExecutionContext ctx = new ExecutionContext(
            new ExecutionContext.ApplicationData(call.applicationData),
            security.isEmpty() ? null : SecurityContextFactory.createDefaultSecurityContext(security));
      provider.invoke(call.serviceId, call.operationId, call.input, ctx,
            new AsyncHandle<MethodResult>() {
               @Override
               public void updateProgress(DataValue progress) {
               }

               @Override
               public void setResult(MethodResult result) {
                  reply.accept(JsonRpc.writeResult(call.id, result));
               }

               @Override
               public void setError(RuntimeException error) {
                  reply.accept(JsonRpc.writeProtocolError(call.id, JsonRpc.INTERNAL_ERROR,
                        String.valueOf(error.getMessage())));
               }
            });
   }
}
