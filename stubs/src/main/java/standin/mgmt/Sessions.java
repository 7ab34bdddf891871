/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * its user sessions. */
package standin.mgmt;

import java.util.Calendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Sessions by key; the key travels in the session cookie. */
final class Sessions {
   static final String COOKIE = "vmware_soap_session";

   static final class Session {
      final String key = UUID.randomUUID().toString();
      final String userName;
      final Calendar loginTime = Calendar.getInstance();
      volatile Calendar lastActiveTime = Calendar.getInstance();

      Session(String userName) {
         this.userName = userName;
      }
   }

   private final Map<String, Session> byKey = new ConcurrentHashMap<>();

   Session open(String userName) {
      Session s = new Session(userName);
      byKey.put(s.key, s);
      return s;
   }

   /** The live session of a key, marked active now; null when there is none. */
   Session find(String key) {
      Session s = key == null ? null : byKey.get(key);
      if (s != null) {
         s.lastActiveTime = Calendar.getInstance();
      }
      return s;
   }

   void close(Session s) {
      byKey.remove(s.key);
   }
}
