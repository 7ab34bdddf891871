package com.vmware.vapi.endpoint.session.impl.tokens;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.sso.context.StsFacade;

import java.lang.reflect.Field;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * Settings for acquiring the session tokens.
 *
 */
public class SessionTokensSettings implements InitializingBean {
   private static final Logger LOGGER = Logger.get(SessionTokensSettings.class);
   private StsFacade localStsFacade;
   /**
    * The defaults are 7200000 ms (2 hours) and 86400000 ms (24 hours).
    */
   private long minLifespanMilliseconds = 7200000L;
   private long maxLifespanMilliseconds = 86400000L;

   public StsFacade getLocalStsFacade() {
      return localStsFacade;
   }

   public void setLocalStsFacade(final StsFacade localStsFacade) {
      this.localStsFacade = localStsFacade;
   }

   public long getMinTokenLifespanMs() {
      return minLifespanMilliseconds;
   }

   /**
    * The minimum lifetime of the session tokens expressed in milliseconds.
    *
    * @param minTokenLifespan minimum the session tokens must be valid
    */
   public void setMinTokenLifespanMs(final long minTokenLifespan) {
      LOGGER.info("Setting minimum token lifetime to {0}", minTokenLifespan);
      this.minLifespanMilliseconds = minTokenLifespan;
   }

   public long getMaxTokenLifespanMs() {
      return maxLifespanMilliseconds;
   }

   /**
    * The maximum lifetime of session tokens expressed in milliseconds.
    *
    * @param maxLifespanMilliseconds maximum  the session tokens are valid.
    */
   public void setMaxTokenLifespanMs(final long maxLifespanMilliseconds) {
      // No range check is made here. When min exceeds max, SessionTokensRequest caps the expiry at
      // max.
      LOGGER.info("Setting maximum token lifetime to {0}", maxLifespanMilliseconds);
      this.maxLifespanMilliseconds = maxLifespanMilliseconds;
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // Only reference fields can fail this check. The long fields are boxed and are never null,
      // and the static LOGGER is read as well. So in effect localStsFacade must have been set.
      for(Field f : getClass().getDeclaredFields()) {
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }
}
