/* Stand-in for the maker's component-manager endpoint library: only what this project calls. */
package com.vmware.cis.cm.common.endpoint;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim.binding.cis.cm.monitor.HealthStatus;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers GET with the health status a provider computes now, as JSON:
 * {@code {"status":"GREEN","messages":[{"key":..,"message":..}]}}.
 */
public class HealthStatusServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;
   private static final ObjectMapper MAPPER = new ObjectMapper();

   /**
    * A health status: its code and the messages that explain it.
    */
   public static class StatusInfo {
      public final HealthStatus.Code _statusCode;
      public final LocalizableMessage[] _messages;

      public StatusInfo(HealthStatus.Code statusCode, LocalizableMessage[] messages) {
         _statusCode = statusCode;
         _messages = messages;
      }
   }

   private final transient Callable<StatusInfo> statusProvider;

   public HealthStatusServlet(Callable<StatusInfo> statusProvider) {
      this.statusProvider = statusProvider;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      StatusInfo status;
      try {
         status = statusProvider.call();
      } catch (Exception e) {
         resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
         return;
      }
      ObjectNode body = MAPPER.createObjectNode();
      body.put("status", String.valueOf(status._statusCode));
      ArrayNode messages = body.putArray("messages");
      if (status._messages != null) {
         for (LocalizableMessage message : status._messages) {
            messages.addObject().put("key", message.getKey()).put("message", message.getMessage());
         }
      }
      resp.setContentType("application/json");
      resp.setCharacterEncoding("UTF-8");
      MAPPER.writeValue(resp.getOutputStream(), body);
   }
}
