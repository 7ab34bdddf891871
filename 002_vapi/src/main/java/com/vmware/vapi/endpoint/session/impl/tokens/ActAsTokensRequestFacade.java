package com.vmware.vapi.endpoint.session.impl.tokens;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.endpoint.common.Callback;
import com.vmware.vim.sso.client.SamlToken;

import java.lang.reflect.Field;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * Manages the process for delegated/act-as token acquisition and renewal.
 *
 *
 */
public class ActAsTokensRequestFacade implements InitializingBean {
   private SessionTokensSettings settings;

   /**
    * Acquire SAML tokens for a new user login session. Use the provided
    * user token to authenticate to STS and acquire delegated/act-as tokens from
    * it.
    *
    * @param userToken initial user's SAML token.
    * @param sessionTokenCb call-back for the acquired session delegated
    *       tokens.
    * @param execCtx {@link ExecutionContext} of the call.
    */
   public void acquireActAsTokens(final SamlToken userToken,
         final Callback<SamlToken> sessionTokenCb,
         final ExecutionContext execCtx) {
      // Each call builds a new request, which fixes its absolute expiry time at construction.
      final SessionTokensRequest req = new SessionTokensRequest(settings,
            userToken, sessionTokenCb, execCtx);
      req.execute();
   }

   /**
    * Acquire SAML tokens for a new user login session. Use the provided
    * user password to authenticate to SSO STS and acquire the delegated/act-as
    * tokens from it.
    * @param userName user's name
    * @param passwd user's password
    * @param sessionTokenCb call-back for the acquired session delegated
    *           tokens.
    * @param execCtx {@link ExecutionContext} of the call.
    */
   public void acquireActAsTokens(final String userName,
         final String passwd,
         final Callback<SamlToken> sessionTokenCb,
         final ExecutionContext execCtx) {

      // The password flow first obtains a short-lived user token, then runs the same act-as flow
      // as the token overload, with the same callback and context.
      final UserPassTokensRequest req = new UserPassTokensRequest(settings,
            userName, passwd, sessionTokenCb, execCtx);
      req.execute();
   }

   public void setSessionTokensSettings(SessionTokensSettings settings) {
      this.settings = settings;
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // Every declared field must be non-null after Spring has injected properties. If settings
      // was never set, startup fails with a NullPointerException whose message is the field name.
      for(Field f : getClass().getDeclaredFields()) {
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }
}
