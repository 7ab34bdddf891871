/* Stand-in for the management server's telemetry collector (the server is not rebuilt): it keeps
 * the reports posted to it. */
package standin.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registered with the lookup service as the telemetry upload address ({@value #PATH}). A POST is
 * one report (JSON) of an instance ({@code X-Instance-Id}) for a collector ({@code ?_c=}); a GET
 * answers the reports received so far, oldest first.
 */
final class TelemetryCollector extends HttpServlet {
   static final String PATH = "/telemetry";
   private static final long serialVersionUID = 1L;
   private static final ObjectMapper JSON = new ObjectMapper();

   private final ArrayNode reports = JSON.createArrayNode();

   static ServiceRegistration.Info registration(String base) {
      return SsoHandlers.registration("telemetry", new ServiceRegistration.ServiceType("com.vmware.ph", "phservice"),
            SsoHandlers.endpoint(base + PATH, new ServiceRegistration.EndpointType("http", "telemetry.send")));
   }

   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      ObjectNode report = JSON.createObjectNode();
      report.put("instance", req.getHeader("X-Instance-Id"));
      report.put("collector", req.getParameter("_c"));
      try {
         report.set("data", JSON.readTree(req.getInputStream()));
      } catch (IOException e) {
         resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a JSON report: " + e.getMessage());
         return;
      }
      synchronized (reports) {
         reports.add(report);
      }
      resp.setStatus(HttpServletResponse.SC_CREATED);
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.setContentType("application/json");
      synchronized (reports) {
         JSON.writeValue(resp.getOutputStream(), reports);
      }
   }
}
