/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.internal.protocol.common.json.JsonRpc;
import com.vmware.vapi.protocol.server.msg.json.JsonServerConnection;
import com.vmware.vapi.protocol.server.rpc.http.MediaTypeResolver;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * The JSON-RPC servlet: each POST is one call, answered asynchronously when the provider
 * completes it.
 */
public class HttpStreamingServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;

   private final transient MediaTypeResolver resolver;
   private final long asyncTimeout;

   /**
    * @param asyncTimeout milliseconds a call may take; zero or less means no limit
    */
   public HttpStreamingServlet(MediaTypeResolver resolver, long asyncTimeout) {
      this.resolver = resolver;
      this.asyncTimeout = asyncTimeout;
   }

   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      JsonServerConnection connection = resolver.resolve(req.getContentType());
      if (connection == null) {
         resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
         return;
      }
      byte[] request = IOUtils.toByteArray(req.getInputStream());
      final AsyncContext async = req.startAsync();
      async.setTimeout(Math.max(asyncTimeout, 0));
      connection.handle(request, response -> {
         HttpServletResponse httpResponse = (HttpServletResponse) async.getResponse();
         try {
            httpResponse.setStatus(HttpServletResponse.SC_OK);
            httpResponse.setContentType(JsonRpc.CONTENT_TYPE);
            httpResponse.setContentLength(response.length);
            httpResponse.getOutputStream().write(response);
         } catch (IOException e) {
            log("Cannot write the JSON-RPC response", e);
         } finally {
            async.complete();
         }
      });
   }
}
