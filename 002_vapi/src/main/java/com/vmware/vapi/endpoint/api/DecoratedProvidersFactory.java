/*
 * Wraps each connected API service's provider in a diagnostics proxy and then a security
 * dispatcher, producing one DecoratedApiService per service. createDecoratedProviders walks the
 * services map, reads each service's URL, and passes the provider through addDiagnostics and then
 * addSecurity, so the dispatcher is the outermost layer. Each dispatcher gets its own newly built
 * list of security context transformers and a scheme provider wrapper bound to its URL. The
 * session facades, SAML context factory and unauthenticated error value are shared by all of them.
 * All setters must be called before use, since afterPropertiesSet rejects any null field.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.endpoint.auth.EndpointSecurityContextTransformer;
import com.vmware.vapi.endpoint.auth.impl.AnonymousApiSecurity;
import com.vmware.vapi.endpoint.auth.impl.PassthroughOAuthApiSecurity;
import com.vmware.vapi.endpoint.auth.impl.SecurityDispatcher;
import com.vmware.vapi.endpoint.auth.impl.SessionApiSecurity;
import com.vmware.vapi.endpoint.cis.auth.SessionlessSamlApiSecurity;
import com.vmware.vapi.endpoint.cis.auth.SessionlessSamlBearerApiSecurity;
import com.vmware.vapi.endpoint.diagnostic.DiagnosticApiProviderFactory;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.SessionFacade;
import com.vmware.vapi.endpoint.sso.context.SamlSecurityContextFactory;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;
import com.vmware.vapi.endpoint.vapi.context.SecuritySchemeProviderImplWrapper;
import com.vmware.vapi.endpoint.vapi.context.SessionManagerFacade;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

public class DecoratedProvidersFactory implements InitializingBean {

   private static final Logger LOGGER = Logger.get(DecoratedProvidersFactory.class);
   /**
    * Key under which the diagnostics factory may proxy calls made to remote providers.
    */
   private static final String REMOTE_CALL_DIAGNOSTICS_KEY = "remoteCall";

   private SessionFacade sessionFacade;
   private SecuritySchemeProvider securitySchemeProvider;
   private SessionManagerFacade sessionManagerFacade;
   /**
    * Defaults to true and reaches only the sessionless SAML transformer; the bearer transformer is
    * not given this flag.
    */
   private boolean acceptBearerTokens = true;
   private SamlSecurityContextFactory samlContextFactory;
   private DiagnosticApiProviderFactory diagnosticsFactory;
   /**
    * Only the values are read; the keys play no part in decoration.
    */
   private Map<String, ConnectedApiService> services;
   private ErrorValue unauthenticatedErrorValue;

   public DecoratedProvidersFactory() {
   }

   public void setServices(Map<String, ConnectedApiService> services) {
      this.services = services;
   }

   public void setDiagnosticsFactory(DiagnosticApiProviderFactory diagnosticsFactory) {
      this.diagnosticsFactory = diagnosticsFactory;
   }

   public void setSamlSecurityContextFactory(SamlSecurityContextFactory samlContextFactory) {
      this.samlContextFactory = samlContextFactory;
   }

   public void setAcceptBearerTokens(boolean acceptBearerTokens) {
      this.acceptBearerTokens = acceptBearerTokens;
   }

   public void setSessionfacade(SessionFacade sessionFacade) {
      this.sessionFacade = sessionFacade;
   }

   public void setSecuritySchemeProvider(SecuritySchemeProvider securitySchemeProvider) {
      this.securitySchemeProvider = securitySchemeProvider;
   }

   public void setSessionManagerFacade(SessionManagerFacade sessionManagerFacade) {
      this.sessionManagerFacade = sessionManagerFacade;
   }

   public void setUnauthenticatedErrorValue(ErrorValue error) {
      this.unauthenticatedErrorValue = error;
   }

   public List<DecoratedApiService> createDecoratedProviders() {
      LOGGER.trace("Services to aggregate list size is: {0}", services.size());
      List<DecoratedApiService> result = new LinkedList<>();
      // The result order follows the iteration order of the services map.
      for (ConnectedApiService svc : services.values()) {
         String url = svc.getConnectionData().getConnection().getUrl();
         LOGGER.trace("Adding Security for Api Provider on URL: {0}", url);
         ApiProvider rawProvider = svc.getProvider();
         ApiProvider decorated = decorateApiProvider(rawProvider, url);
         result.add(new DecoratedApiService(decorated, svc));
      }
      return result;
   }

   private ApiProvider decorateApiProvider(ApiProvider apiProvider, String url) {
      // The dispatcher wraps the diagnostics proxy, which wraps the raw provider, so a call enters
      // the dispatcher first.
      ApiProvider remoteProvider = addDiagnostics(apiProvider);
      SecurityDispatcher dispatcher = addSecurity(url, remoteProvider);

      return dispatcher;
   }

   private ApiProvider addDiagnostics(ApiProvider apiProvider) {
      ApiProvider remoteProvider = diagnosticsFactory
            .createDiagnosticProxyIfNeeded(apiProvider, REMOTE_CALL_DIAGNOSTICS_KEY);
      return remoteProvider;
   }

   private SecurityDispatcher addSecurity(String url, ApiProvider remoteProvider) {
      SecurityDispatcher dispatcher = new SecurityDispatcher(remoteProvider);
      // Each dispatcher gets fresh transformer instances, so the URL set on the session
      // transformer is never shared between services.
      dispatcher.setSecurityContextTranformers(createXformers(url));
      dispatcher.setSessionfacade(sessionFacade);
      // Wrapping binds the shared scheme provider to this service's URL.
      SecuritySchemeProvider sessionSecuritySchemeProvider = new SecuritySchemeProviderImplWrapper(securitySchemeProvider, url);
      dispatcher.setSecuritySchemeProvider(sessionSecuritySchemeProvider);
      dispatcher.setUnauthenticatedError(unauthenticatedErrorValue);
      return dispatcher;
   }

   /**
    * Transformers are added in a fixed order: session, passthrough OAuth, sessionless SAML, SAML
    * bearer, then anonymous. The dispatcher receives the list in that order.
    */
   private List<EndpointSecurityContextTransformer> createXformers(String url) {
      LinkedList<EndpointSecurityContextTransformer> result = new LinkedList<>();

      SessionApiSecurity sessionApiSecurity = new SessionApiSecurity();
      sessionApiSecurity.setSessionManagerFacade(sessionManagerFacade);
      // Only the session transformer is told the provider URL.
      sessionApiSecurity.setApiProviderUrl(url);
      sessionApiSecurity.setUnauthenticatedError(unauthenticatedErrorValue);
      result.add(sessionApiSecurity);

      PassthroughOAuthApiSecurity oauthSecurity = new PassthroughOAuthApiSecurity();
      result.add(oauthSecurity);

      SessionlessSamlApiSecurity samlSecurity = new SessionlessSamlApiSecurity();
      samlSecurity.setAcceptBearerTokens(acceptBearerTokens);
      samlSecurity.setSecurityContextFactory(samlContextFactory);
      samlSecurity.setUnauthenticatedError(unauthenticatedErrorValue);
      result.add(samlSecurity);

      SessionlessSamlBearerApiSecurity bearerSecurity = new SessionlessSamlBearerApiSecurity();
      bearerSecurity.setSecurityContextFactory(samlContextFactory);
      bearerSecurity.setUnauthenticatedError(unauthenticatedErrorValue);
      result.add(bearerSecurity);

      AnonymousApiSecurity anonymousSecurity = new AnonymousApiSecurity();
      // Added last, with no configuration.
      result.add(anonymousSecurity);

      return result;
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // The primitive acceptBearerTokens boxes to a non-null value, so it always passes this
      // check. Every other field, including the unauthenticated error value, must be set.
      for (Field f : this.getClass().getDeclaredFields()) {
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }
}
