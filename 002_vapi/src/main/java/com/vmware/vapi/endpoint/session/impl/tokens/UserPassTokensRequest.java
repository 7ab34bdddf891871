/*
 * Exchanges a user name and password for a short-lived token from the local STS, then passes that
 * token to a SessionTokensRequest, which obtains the act-as session token and delivers it to the
 * caller's callback. A failure in the password step goes straight to the same callback. A failure
 * in the second step is reported by SessionTokensRequest. Each call to execute starts its own
 * chain of requests.
 */
package com.vmware.vapi.endpoint.session.impl.tokens;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.endpoint.common.Callback;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;

/**
 * Requests SAML tokens for a new session based on user's password.
 *
 */
public class UserPassTokensRequest {
   private final static Logger LOGGER = Logger.get(UserPassTokensRequest.class);

   /**
    * Lifetime in seconds of the password-based token. SessionTokensRequest raises the session
    * expiry to at least the configured minimum, so with the default 7200000 ms a token expiring
    * after 180 s still gives a session expiry of now plus 2 hours.
    */
   protected final static long TOKEN_LIFETIME_SEC = 180;

   private final SessionTokensSettings settings;
   private final Callback<SamlToken> tokensCb;
   private final String userName;
   private final String password;
   private final ExecutionContext context;

   public UserPassTokensRequest(final SessionTokensSettings settings,
         final String userName,
         final String password,
         final Callback<SamlToken> tokensCb,
         final ExecutionContext context) {
      this.settings = settings;
      this.tokensCb = tokensCb;
      this.userName = userName;
      this.password = password;
      this.context = context;
   }

   public void execute() {
      LOGGER.debug("Requesting act-as tokens for user {0}", userName);
      final Callback<SamlToken> userPassCb = new Callback<SamlToken>() {
         @Override
         public void onResult(final SamlToken result) {
            // The newly issued token becomes the user token for the act-as exchange, and tokensCb
            // is passed on so the final session token reaches the original caller.
            final SessionTokensRequest sessionRequest = new SessionTokensRequest(
                  settings, result, tokensCb, context);
            sessionRequest.execute();
         }

         @Override
         public void onError(RuntimeException re) {
            LOGGER.error(re, "Unable to acquire token for user {0}",
                  userName);
            tokensCb.onError(re);
         }
      };

      // The token is requested as delegable and renewable, with no confirmation method, and is
      // used as the user token in SessionTokensRequest.
      final TokenSpec tokenSpec = new TokenSpec.Builder(TOKEN_LIFETIME_SEC)
         .delegationSpec(new TokenSpec.DelegationSpec(true))
         .renewable(true)
         .confirmation(TokenSpec.Confirmation.NONE)
         .createTokenSpec();

      // The outcome arrives through userPassCb, not as a return value of execute.
      settings.getLocalStsFacade().acquireTokenAsync(userName, password,
            tokenSpec, userPassCb, context);
   }
}
