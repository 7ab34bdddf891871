/*
 * Wraps the async handle made by the REST base factory so that an unauthenticated error result
 * carries a WWW-Authenticate header taken from the error's challenge field. Progress updates and
 * errors pass straight through, and only setResult is intercepted. The header is added before the
 * result is handed to the wrapped handle, so it is already on the response when that handle gets
 * the result.
 */
package com.vmware.vapi.rest.cis.auth;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.rest.RestAsyncHandleFactory;
import com.vmware.vapi.std.errors.StructDefinitions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EndpointRestAsyncHandleFactory extends RestAsyncHandleFactory {

   private static final String WWW_AUTHENTICATE = "WWW-Authenticate";
   private static final String CHALLENGE_FIELD = "challenge";

   @Override
   public AsyncHandle<MethodResult> create(String operationId, HttpServletRequest httpRequest,
         final HttpServletResponse httpResponse, MethodIdentifier methodIdentifier) {
      final AsyncHandle<MethodResult> asyncHandle = super.create(operationId, httpRequest, httpResponse, methodIdentifier);
      return new AsyncHandle<MethodResult>() {
         @Override
         public void updateProgress(DataValue progress) {
            asyncHandle.updateProgress(progress);
         }

         @Override
         public void setResult(MethodResult result) {
            // The header is added only if none is set yet, so an existing challenge is never
            // doubled.
            if (isUnauthnError(result)
                  && httpResponse.getHeaders(WWW_AUTHENTICATE).size() == 0) {
               addWwwAuthenticateHeader(httpResponse, result);
            }
            asyncHandle.setResult(result);
         }

         @Override
         public void setError(RuntimeException error) {
            asyncHandle.setError(error);
         }
      };
   }

   private void addWwwAuthenticateHeader(final HttpServletResponse httpResponse,
         MethodResult result) {
      ErrorValue error = result.getError();
      // The challenge field is optional; without it the response keeps no WWW-Authenticate header.
      if (error.hasField(CHALLENGE_FIELD)) {
         DataValue headerVal = error.getField(CHALLENGE_FIELD);
         String challenge = convertToString(headerVal);
         if (challenge != null) {
            httpResponse.addHeader(WWW_AUTHENTICATE, challenge);
         }
      }
   }

   /**
    * Unwraps nested values recursively: OptionalValue(StringValue "x") gives "x", while any other
    * type, including a null value inside an optional, gives null and so adds no header.
    */
   private String convertToString(DataValue fieldVal) {
      if (fieldVal instanceof StringValue) {
         return ((StringValue) fieldVal).getValue();
      } else if (fieldVal instanceof OptionalValue) {
         return convertToString(((OptionalValue) fieldVal).getValue());
      }
      return null;
   }

   private boolean isUnauthnError(MethodResult result) {
      ErrorValue error = result.getError();
      // A successful result has a null error and yields false; otherwise the error name must equal
      // the standard unauthenticated error's name.
      return error != null && error.getName().equals(StructDefinitions.unauthenticated.getName());
   }
}
