/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.rest.dispatch.impl.VApiRequestHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes the handle that answers a REST call when its operation completes.
 */
public class RestAsyncHandleFactory {

   private final VApiRequestHandler writer = new VApiRequestHandler();

   public AsyncHandle<MethodResult> create(String operationId, final HttpServletRequest httpRequest,
                                           final HttpServletResponse httpResponse,
                                           MethodIdentifier methodIdentifier) {
      return new AsyncHandle<MethodResult>() {
         @Override
         public void updateProgress(DataValue progress) {
         }

         @Override
         public void setResult(MethodResult result) {
            try {
               writer.writeResponse(httpRequest, httpResponse, result, null);
            } catch (IOException e) {
               throw new IllegalStateException("Cannot write the REST response", e);
            } finally {
               complete(httpRequest);
            }
         }

         @Override
         public void setError(RuntimeException error) {
            try {
               writer.writeException(httpRequest, httpResponse, error);
            } catch (IOException e) {
               throw new IllegalStateException("Cannot write the REST response", e);
            } finally {
               complete(httpRequest);
            }
         }
      };
   }

   private static void complete(HttpServletRequest request) {
      if (request.isAsyncStarted()) {
         request.getAsyncContext().complete();
      }
   }
}
