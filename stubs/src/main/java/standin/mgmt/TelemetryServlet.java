/* Stand-in for the management server's telemetry collector (the server is not rebuilt): it keeps
 * the usage reports that the API endpoint sends. */
package standin.mgmt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * POST: a report (JSON) for the collector named by {@code _c}, from the instance named by the
 * {@code X-Instance-Id} header; it is kept with both. GET: the reports received so far, oldest
 * first. The lookup service lists it as the push-telemetry service of node {@code localhost}.
 */
final class TelemetryServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;
   static final String PATH = "/telemetry";
   private static final ObjectMapper MAPPER = new ObjectMapper();

   private final transient ArrayNode reports = MAPPER.createArrayNode();

   static ServiceRegistration.Info registration(String base) {
      return SsoHandlers.registration("telemetry", new ServiceRegistration.ServiceType("com.vmware.ph", "phservice"),
            SsoHandlers.endpoint(base + PATH, new ServiceRegistration.EndpointType("https", "telemetry.send")));
   }

   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      JsonNode body;
      try {
         body = MAPPER.readTree(req.getInputStream());
      } catch (IOException e) {
         resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not JSON: " + e.getMessage());
         return;
      }
      ObjectNode report = MAPPER.createObjectNode();
      report.put("collector", req.getParameter("_c"));
      report.put("instance", req.getHeader("X-Instance-Id"));
      report.set("report", body);
      synchronized (reports) {
         reports.add(report);
      }
      System.out.println("Telemetry report from " + req.getHeader("X-Instance-Id") + " for collector "
            + req.getParameter("_c") + ": " + body.path("operations").size() + " operations");
      resp.setStatus(HttpServletResponse.SC_CREATED);
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.setContentType("application/json");
      synchronized (reports) {
         MAPPER.writeValue(resp.getOutputStream(), reports);
      }
   }
}
