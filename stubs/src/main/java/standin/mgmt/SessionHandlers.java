/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * its session manager and service instance. */
package standin.mgmt;

import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLogin;

/** Login by user and password against the inventory's users; logout; the current session. */
final class SessionHandlers {

   private SessionHandlers() {
   }

   static void register(Dispatcher d) {
      d.onWithoutSession("ServiceInstance", "getContent", SessionHandlers::content);
      d.onWithoutSession("ServiceInstance", "retrieveContent", SessionHandlers::content);
      d.onWithoutSession("SessionManager", "login", SessionHandlers::login);
      d.on("SessionManager", "logout", c -> {
         c.ms.sessions.close(c.session);
         return null;
      });
      // readable without a login: null when the caller has no session
      d.onWithoutSession("SessionManager", "getCurrentSession",
            c -> c.session == null ? null : userSession(c.session));
   }

   private static Object content(Dispatcher.Call c) {
      return c.ms.inventory.read(c.target, "content");
   }

   private static Object login(Dispatcher.Call c) {
      String user = (String) c.arg(0);
      if (!c.ms.inventory.checkPassword(user, (String) c.arg(1))) {
         throw new InvalidLogin();
      }
      c.opened = c.ms.sessions.open(user);
      return userSession(c.opened);
   }

   static UserSession userSession(Sessions.Session s) {
      UserSession us = new UserSession();
      us.setKey(s.key);
      us.setUserName(s.userName);
      us.setLoginTime(s.loginTime);
      us.setLastActiveTime(s.lastActiveTime);
      return us;
   }
}
