package com.vmware.vapi.endpoint.session.impl.tokens;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.endpoint.common.Callback;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.sso.context.StsFacade;
import com.vmware.vim.sso.client.SamlToken;

import java.util.Date;

/**
 * Requests SAML tokens for a new session and sends these tokens
 * to a call-back when the have been acquired.
 *
 *
 */
public class SessionTokensRequest {
   private final static Logger LOGGER = Logger.get(SessionTokensRequest.class);

   private final Callback<SamlToken> sessionTokenCb;
   private final SamlToken userToken;
   private final ExecutionContext executionContext;
   // Time moment in milliseconds pointing to when the session is to be expired
   private final long validTillMillis;
   private final SessionTokensSettings settings;

   public SessionTokensRequest(final SessionTokensSettings settings,
         final SamlToken userToken, final Callback<SamlToken> sessionTokenCb,
         final ExecutionContext execCtx) {
      this.settings = settings;
      this.sessionTokenCb = sessionTokenCb;
      this.userToken = userToken;
      executionContext = execCtx;
      // This is an absolute time computed when the request is built, not when execute() runs.
      validTillMillis = calculateDesiredTokenExpiryTime(userToken);
   }

   public void execute() {
      LOGGER.debug("Attempting to acquire SAML tokens for a new session "
            + "for subject {0}", userToken.getSubject());
      final LocalTokenCallback localActAsCb = new LocalTokenCallback();
      final StsFacade stsFacade = settings.getLocalStsFacade();
      // The outcome arrives through localActAsCb, which forwards it to sessionTokenCb. The
      // caller's callback is reached only through it.
      stsFacade.acquireAndRenewTokenAsync(userToken, validTillMillis,
            localActAsCb, executionContext);
   }

   /**
    * STS call-back invoked when the act-as token for the local domain
    * have been acquired.
    */
   private class LocalTokenCallback implements Callback<SamlToken> {
      /**
       * Passes the acquired token on to the session callback unchanged. Errors are logged first
       * and then forwarded.
       */
      @Override
      public void onResult(SamlToken acquiredToken) {
         LOGGER.trace("Acquired act-as token for the local SSO domain");
         sessionTokenCb.onResult(acquiredToken);
      }

      @Override
      public void onError(RuntimeException re) {
         LOGGER.error(re, "Unable to acquire act-as token for the local SSO domain");
         sessionTokenCb.onError(re);
      }
   }

   /**
    * Desired expiry date of the tokens for this session.
    *
    * @param token user's token issued by the local STS
    * @return timestamp set return the session tokens will expire.
    */
   private long calculateDesiredTokenExpiryTime(final SamlToken token) {
      // Clamps the user token's expiry into [now + min, now + max]. With the 2 h / 24 h defaults:
      // a token expiring in 10 min gives now + 2 h, one expiring in 30 h gives now + 24 h, and one
      // expiring in 5 h is kept as is. If min exceeds max, the outer Math.min makes max win.
      final long tokenExpiresAt = token.getExpirationTime().getTime();
      final long now = System.currentTimeMillis();

      final long minSessionValidity = now +
            settings.getMinTokenLifespanMs();
      final long maxSessionValidity = now +
            settings.getMaxTokenLifespanMs();
      // Trim the desired token expiry date to the maximum
      final long validTill = Math.min(maxSessionValidity,
            // Set the desired token expiry date to at least the minimum
            Math.max(minSessionValidity, tokenExpiresAt));
      // The guard avoids building a Date when trace logging is off.
      if(LOGGER.isTraceEnabled()) {
         LOGGER.trace("Calculated desired token expiry time is {0}",
               new Date(validTill));
      }
      return validTill;
   }
}
