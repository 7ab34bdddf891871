package com.vmware.vapi.endpoint.vapi.interposers;

import com.vmware.vapi.endpoint.common.RequestRateLimiter;
import com.vmware.vapi.endpoint.common.RequestRateLimiterFactory;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Represents the state of an interposer registered to limit the rate of requests.
 * It provides the method and user limiters
 *
 */
public class RequestRateLimitedProviderState {

   private static final String ANONYMOUS_LIMITER = "ANONYMOUS";
   private final RequestRateLimiterFactory requestRateLimiterFactory;
   private final RequestRateLimiter anonymousLimiter;
   private final Map<String, RequestRateLimiter> userLimiters;
   private final Map<Pattern, RequestRateLimiter> methodLimiters;

   private final int authRequestRateCount;
   private final int authRequestRateInterval;

   @SuppressWarnings("synthetic-access")
   public RequestRateLimitedProviderState(Properties properties,
                                          final RequestRateLimiterFactory requestRateLimiterFactory) {
      this.requestRateLimiterFactory = requestRateLimiterFactory;
      // The WeakHashMap may drop an entry once its user-name key is no longer strongly referenced
      // elsewhere. The next request for that user then gets a new limiter with a fresh count.
      this.userLimiters = Collections.synchronizedMap(new WeakHashMap<String, RequestRateLimiter>());
      // This map is filled only during construction and then exposed read-only.
      ConcurrentHashMap<Pattern, RequestRateLimiter> methodLimitersTmp = new ConcurrentHashMap<Pattern, RequestRateLimiter>();

      PropertiesConfigurationHelper props = new PropertiesConfigurationHelper(properties);
      int anonRequestRateCount = props.getAnonymousRequestRateCount();
      int anonRequestRateInterval = props.getAnonymousRequestRateInterval();
      this.authRequestRateCount = props.getAuthorizedRequestRateCount();
      this.authRequestRateInterval = props.getAuthorizedRequestRateInterval();
      String[] methods = props.getRequestRateLimitedMethodNames();
      // Names are trimmed before their regex, count and interval are looked up, so a list like "a,
      // b" works. An invalid regex makes Pattern.compile throw and construction fail. Pattern keys
      // compare by identity, so two names with the same regex give two separate limiters.
      for (String m : methods) {
         m = m.trim();
         String regex = props.getRequestRateMethodLimitRegex(m);
         int count = props.getRequestRateMethodLimitCount(m);
         int interval = props.getRequestRateMethodLimitInterval(m);
         Pattern p = Pattern.compile(regex);
         methodLimitersTmp.put(p, requestRateLimiterFactory.createLimiter(count, interval, m));
      }
      this.methodLimiters = Collections.unmodifiableMap(methodLimitersTmp);
      this.anonymousLimiter = requestRateLimiterFactory.createLimiter(anonRequestRateCount, anonRequestRateInterval, ANONYMOUS_LIMITER);
   }

   /**
    * Gets the limiter limiting the number of requests from anonymous requests
    * @return the limiter
    */
   public RequestRateLimiter anonymousLimiter() {
      return this.anonymousLimiter;
   }

   /**
    * Gets the per-user rate limiter for a given input user name
    * @param user the user for which a per user limiter should be returned
    * @return the per user limiter to be used for the given input user name
    */
   public RequestRateLimiter userLimiter(String user) {
      // The unsynchronized get serves the common case. The recheck under the map's own lock, which
      // its methods also use, makes concurrent first requests for one user share a single limiter.
      RequestRateLimiter userLimiter = this.userLimiters.get(user);
      if (userLimiter == null) {
         synchronized (userLimiters) {
            userLimiter = userLimiters.get(user);
            if (userLimiter == null) {
               // All users share the authorized count and interval. The user name only labels the
               // limiter.
               userLimiter = this.requestRateLimiterFactory.createLimiter(this.authRequestRateCount, this.authRequestRateInterval, user);
               userLimiters.put(user, userLimiter);
            }
         }
      }
      return userLimiter;
   }

   /**
    * Gets the state of the per-method limiters
    * @return map that maps a method regex to its limiter
    */
   public Map<Pattern, RequestRateLimiter> methodLimiters() {
      return this.methodLimiters;
   }
}
