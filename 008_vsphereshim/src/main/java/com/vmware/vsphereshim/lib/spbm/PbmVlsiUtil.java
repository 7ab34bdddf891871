/*
 * Builds VMOMI clients for the PBM endpoint that carry the caller's vAPI session. The static block
 * loads the PBM bindings into the process-wide VmodlContext, which getTypeName also reads. An
 * instance holds a shared HTTP configuration and the endpoint URI. createPbmVlsiClient copies that
 * configuration for each call and attaches a request-context provider holding the session id, then
 * creates the client and sets the same id as the binding session. With no session the id is null,
 * and an Unauthenticated error is recorded on the async context instead of being thrown.
 */
package com.vmware.vsphereshim.lib.spbm;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PbmVlsiUtil {

   /**
    * Version class handed to the client factory, fixing which PBM API version the clients use.
    */
   public static final Class<?> pbmVersionClass
      = com.vmware.vim.binding.pbm.version.version11.class;

   private static final Logger logger = LoggerFactory.getLogger(PbmVlsiUtil.class);

   private static final String VC_SESSION_COOKIE = "vcSessionCookie";
   private static final String PBM_BINDING = "com.vmware.vim.binding.pbm";

   private final HttpClientConfiguration clientConfig;
   private final URI pbmUri;

   static {
      // The context is process-wide; if the bindings are already loaded the exception is
      // swallowed, so class initialization still succeeds.
      try {
         VmodlContext.initContext(new String[] { PBM_BINDING }, true);
      } catch (VmodlAlreadyLoadedException e) {
         logger.debug("Vmodl context init failed");
      }
   }

   private PbmVlsiUtil(HttpClientConfiguration clientConfig, URI pbmUri) {
      this.pbmUri = pbmUri;
      this.clientConfig = clientConfig;
   }

   public static PbmVlsiUtil createPbmVlsiUtil(final HttpClientConfiguration clientConfig, URI pbmUri) {
      return new PbmVlsiUtil(clientConfig, pbmUri);
   }

   /**
    * Mutates and returns the given configuration. The session id is read once and captured, so
    * every request through this configuration sends that same value under the vcSessionCookie key,
    * even when it is null.
    */
   private static HttpClientConfiguration setRequestContextProvider(AsyncContext<?> asyncContext, HttpClientConfiguration clientConfig) {
      final String sessionId = getSessionId(asyncContext);
      clientConfig.setRequestContextProvider(new RequestContextProvider() {
         @Override
         public RequestContext getRequestContext(InvocationContext invocationContext) {
            RequestContext rc = new RequestContextImpl();
            rc.put(VC_SESSION_COOKIE, sessionId);
            return rc;
         }
      });
      return clientConfig;
   }

   /**
    * Sets the client's session from the session id of the invocation's
    * security context.
    *
    * @param asyncContext context of the current invocation
    * @param client Client instance
    * @return the given client
    */
   private static Client setClientSession(AsyncContext<?> asyncContext, Client client) {
      // Also sets the session id on the protocol binding, alongside the per-request cookie from
      // setRequestContextProvider.
      ProtocolBinding binding = client.getBinding();
      binding.setSession(binding.createSession(getSessionId(asyncContext)));
      return client;
   }

   /**
    * Returns null without reporting anything when asyncContext is null. When the security or
    * session context is missing, it records Unauthenticated on asyncContext and returns null, and
    * the caller carries on.
    */
   private static String getSessionId(AsyncContext<?> asyncContext) {
      if (asyncContext != null) {
         final ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();
         ExecutionContext.SecurityContext securityContext = executionContext.retrieveSecurityContext();
         if (securityContext == null) {
            logger.debug("Invocation without security context. Reporting Unauthenticated.");
            asyncContext.setError(ErrorLib.createUnauthenticated());
            return null;
         }
         SessionSecurityContext sessionContext = SecurityContextFactory.parseSessionSecurityContext(securityContext);
         if (sessionContext == null) {
            logger.debug("Invocation without a session context." +
               "Reporting Unauthenticated.");
            asyncContext.setError(ErrorLib.createUnauthenticated());
            return null;
         }
         char[] sessionIdChars = sessionContext.getSessionId();
         String sessionId = new String(sessionIdChars);
         return sessionId;
      }
      return null;
   }

   public Client createPbmVlsiClient(AsyncContext<?> asyncContext) {

      // Each client gets its own configuration, so the provider set here for one session does not
      // replace the one of another session's client.
      HttpClientConfiguration callConfig = HttpClientConfiguration.Factory.newInstance();
      // Only the executor and HTTP settings are carried over from the shared configuration;
      // everything else stays as newInstance created it.
      callConfig.setExecutor(clientConfig.getExecutor());
      callConfig.setHttpConfiguration(clientConfig.getHttpConfiguration());
      HttpClientConfiguration clientConfigWithReqContext =
         setRequestContextProvider(asyncContext, callConfig);

      Client client = Client.Factory.createClient(pbmUri,
                                                  pbmVersionClass,
                                                  clientConfigWithReqContext);

      return setClientSession(asyncContext, client);
   }

   /**
    * Reads the global VmodlContext, so it works only for classes whose bindings have been loaded.
    * ErrorLib turns a name such as a.b.Foo into the message id vmsg.Foo.summary.
    */
   public static TypeName getTypeName(Class<?> clazz) {
      VmodlContext context = VmodlContext.getContext();
      return context.getVmodlTypeMap().getVmodlType(clazz).getTypeName();
   }

}
