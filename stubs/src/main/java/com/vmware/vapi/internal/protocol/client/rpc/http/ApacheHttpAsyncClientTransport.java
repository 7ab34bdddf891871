/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.internal.protocol.client.rpc.http;

import com.vmware.vapi.internal.protocol.client.rpc.CorrelatingClient;
import com.vmware.vapi.protocol.HttpConfiguration;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

/**
 * Sends each request as one HTTP POST to the URI through an asynchronous HTTP client and hands
 * the response to the request's callback.
 */
public class ApacheHttpAsyncClientTransport implements CorrelatingClient {

   private final String uri;
   private final CloseableHttpAsyncClient client;
   private final Executor callbackExecutor;
   private final HttpConfiguration.Protocol protocol;

   /**
    * @param callbackExecutor runs the callbacks; null runs them on the client's own threads
    */
   public ApacheHttpAsyncClientTransport(String uri, CloseableHttpAsyncClient client,
                                         Executor callbackExecutor,
                                         HttpConfiguration.Protocol protocol) {
      this.uri = uri;
      this.client = client;
      this.callbackExecutor = (callbackExecutor != null) ? callbackExecutor : Runnable::run;
      this.protocol = protocol;
   }

   @Override
   public void send(final SendParams params) {
      HttpPost post = new HttpPost(uri);
      post.setEntity(new ByteArrayEntity(params.getRequest(), 0, params.getRequestLength(),
            ContentType.parse(params.getContentType())));
      if (params.getAcceptedTypes() != null && !params.getAcceptedTypes().isEmpty()) {
         post.setHeader("Accept", String.join(",", params.getAcceptedTypes()));
      }
      post.setHeader("User-Agent", ApacheHttpUtil.VAPI_USER_AGENT);
      final ResponseCallbackFactory factory = params.getCbFactory();
      final Future<HttpResponse> call = client.execute(post, new FutureCallback<HttpResponse>() {
         @Override
         public void completed(final HttpResponse response) {
            callbackExecutor.execute(() -> deliver(response, factory));
         }

         @Override
         public void failed(final Exception ex) {
            callbackExecutor.execute(() -> factory.failed(new RuntimeException(
                  "Request to " + uri + " failed", ex)));
         }

         @Override
         public void cancelled() {
            callbackExecutor.execute(() -> factory.failed(new RuntimeException(
                  "Request to " + uri + " was cancelled")));
         }
      });
      if (params.getAbortHandle() != null) {
         params.getAbortHandle().addAbortListener(() -> call.cancel(true));
      }
   }

   private void deliver(HttpResponse response, ResponseCallbackFactory factory) {
      String contentType = (response.getEntity() == null || response.getEntity().getContentType() == null)
            ? null : response.getEntity().getContentType().getValue();
      ResponseCallback callback;
      try {
         callback = factory.createResponseCallback(new ResponseCallbackParams(
               response.getStatusLine().getStatusCode(), contentType));
      } catch (RuntimeException e) {
         factory.failed(e);
         return;
      }
      try {
         if (response.getEntity() != null) {
            callback.received(response.getEntity().getContent(), () -> { });
         }
         callback.completed();
      } catch (IOException e) {
         callback.failed(new RuntimeException("Cannot read the response from " + uri, e));
      } catch (RuntimeException e) {
         callback.failed(e);
      }
   }

   @Override
   public void close() {
   }

   @Override
   public String toString() {
      return protocol + " " + uri;
   }
}
