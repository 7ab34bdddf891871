/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.dispatch.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValueJson;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.rest.RestException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes REST answers: a result as {@code {"value": ..}} with status 200, an API error as its
 * JSON form with the HTTP status of its type.
 */
public class VApiRequestHandler {

   private static final ObjectMapper MAPPER = new ObjectMapper();
   private static final String ERRORS = "com.vmware.vapi.std.errors.";
   private static final Map<String, Integer> STATUS = new HashMap<>();
   static {
      STATUS.put(ERRORS + "already_exists", 400);
      STATUS.put(ERRORS + "already_in_desired_state", 400);
      STATUS.put(ERRORS + "invalid_argument", 400);
      STATUS.put(ERRORS + "not_allowed_in_current_state", 400);
      STATUS.put(ERRORS + "resource_in_use", 400);
      STATUS.put(ERRORS + "unsupported", 400);
      STATUS.put(ERRORS + "unauthenticated", 401);
      STATUS.put(ERRORS + "unauthorized", 403);
      STATUS.put(ERRORS + "not_found", 404);
      STATUS.put(ERRORS + "resource_busy", 500);
      STATUS.put(ERRORS + "internal_server_error", 500);
      STATUS.put(ERRORS + "service_unavailable", 503);
      STATUS.put(ERRORS + "resource_inaccessible", 503);
      STATUS.put(ERRORS + "timed_out", 504);
   }

   /**
    * The HTTP status an API error of the given type is answered with.
    */
   public static int statusOf(ErrorValue error) {
      Integer status = STATUS.get(error.getName());
      return (status != null) ? status : 500;
   }

   public void writeResponse(HttpServletRequest req, HttpServletResponse resp,
                             MethodResult result, OperationInfo methodInfo) throws IOException {
      ObjectNode body = MAPPER.createObjectNode();
      if (result.getError() != null) {
         resp.setStatus(statusOf(result.getError()));
         body.put("type", result.getError().getName());
         body.set("value", DataValueJson.toTree(result.getError()));
      } else {
         resp.setStatus(HttpServletResponse.SC_OK);
         body.set("value", DataValueJson.toTree(result.getOutput()));
      }
      write(resp, body);
   }

   /**
    * Answers a request that failed before it reached an operation.
    */
   public void writeException(HttpServletRequest req, HttpServletResponse resp, Exception error)
         throws IOException {
      resp.setStatus((error instanceof RestException)
            ? ((RestException) error).getStatusCode() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      ObjectNode body = MAPPER.createObjectNode();
      body.put("message", String.valueOf(error.getMessage()));
      write(resp, body);
   }

   private static void write(HttpServletResponse resp, ObjectNode body) throws IOException {
      resp.setContentType("application/json");
      resp.setCharacterEncoding("UTF-8");
      MAPPER.writeValue(resp.getOutputStream(), body);
   }
}
