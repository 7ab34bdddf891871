/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * the HTTP side of the management and policy APIs, as the stand-in vmomi client speaks them. */
package standin.mgmt;

import com.vmware.vim.vmomi.client.impl.StubCall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each POST carries one Java-serialized call (object type and id, method, arguments); the answer
 * is the serialized result, or the serialized fault with header {@code X-Fault: true}. The session
 * travels in the {@code vmware_soap_session} cookie, which a login answer sets.
 */
final class VmomiServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;

   private final transient ManagementServer ms;
   /** The API this path serves: "vim" or "pbm". */
   private final String api;

   VmomiServlet(ManagementServer ms, String api) {
      this.ms = ms;
      this.api = api;
   }

   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      StubCall call;
      try (ObjectInputStream in = new ObjectInputStream(req.getInputStream())) {
         call = (StubCall) in.readObject();
      } catch (IOException | ClassNotFoundException | ClassCastException e) {
         resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a call: " + e);
         return;
      }
      Sessions.Session session = ms.sessions.find(sessionKey(req));
      Dispatcher.Call c = null;
      Object result;
      boolean fault = false;
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // The inventory stays locked until the answer is written out, so no change runs into it.
      synchronized (ms.inventory) {
         try {
            c = ms.resolve(api, call.type, call.id, call.method, call.args, session);
            c.token = call.token;
            c.context = call.context;
            result = ms.invoke(c);
         } catch (Throwable t) {
            result = FaultMessages.described(t);
            fault = true;
         }
         try (ObjectOutputStream out = new ObjectOutputStream(body)) {
            out.writeObject(result);
         }
      }
      if (c != null && c.opened != null) {
         Cookie cookie = new Cookie(Sessions.COOKIE, c.opened.key);
         cookie.setPath("/");
         resp.addCookie(cookie);
      }
      resp.setContentType("application/x-java-serialized-object");
      if (fault) {
         resp.setHeader("X-Fault", "true");
      }
      body.writeTo(resp.getOutputStream());
   }

   private static String sessionKey(HttpServletRequest req) {
      Cookie[] cookies = req.getCookies();
      if (cookies != null) {
         for (Cookie c : cookies) {
            if (c.getName().equals(Sessions.COOKIE)) {
               return c.getValue();
            }
         }
      }
      return null;
   }
}
