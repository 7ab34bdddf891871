/*
 * Cancels a VIM service task, named by an activation id, on behalf of the caller's session, and
 * reports the outcome through an AsyncContext rather than a return value. cancel first runs checks
 * on the calling thread: the VIM service URI must be set, a MasterSession must exist for the call,
 * and that session must hold a parsable act-as SAML token; each failed check sets one error and
 * stops. Only then is the runnable from cancelVcTask handed to the executor, which logs in with
 * the endpoint's private key and the token, cancels the task and maps each failure to a standard
 * error. Spring fills the fields through the setters, then calls afterPropertiesSet, which rejects
 * any field left null.
 */
package com.vmware.vapi.endpoint.activation;

import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.session.MasterSessionManager;
import com.vmware.vapi.endpoint.vim.TaskNotCancellableException;
import com.vmware.vapi.endpoint.vim.TaskNotFoundException;
import com.vmware.vapi.endpoint.vim.VimServiceAdapter;
import com.vmware.vapi.endpoint.vim.VimServiceAdapterFactory;
import com.vmware.vapi.endpoint.vim.VimServiceException;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vapi.vcenter.ActivationProvider;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SamlTokenFactory;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.lang.reflect.Field;
import java.net.URI;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.InitializingBean;

/**
 * Implementation of Activation class
 */
public class ActivationImpl implements ActivationProvider, InitializingBean {

   private static final Logger LOGGER = Logger.get(ActivationImpl.class);

   private MasterSessionManager      masterSessionManager;
   private PrivateKey                endpointInstancePrivateKey;
   private VimServiceAdapterFactory  vimSvcAdapterFactory;
   private URI                       vimServiceUri;
   /**
    * Runs the cancel runnables, so cancel returns before the VIM call is made and the result
    * arrives later on the AsyncContext from an executor thread.
    */
   private ExecutorService           executor;
   private LocalizableMessageFactory localizableMessageFactory;
   /**
    * Parses the act-as token XML stored in the MasterSession into the SamlToken used to log in.
    */
   private SamlTokenFactory          tokenFactory;

   /**
    * Cancels the task with the given activation id asynchronously.
    */
   @Override
   public void cancel(final String activationId, final AsyncContext<Void> asyncContext) {
      LOGGER.trace("Trying to cancel {0}", activationId);
      // "http:///" marks an unset VIM service URI
      if ("http:///".equals(vimServiceUri.toString())) {
         LOGGER.warn("VIM service URI is not set. Activation service is unavailable.");
         this.setServiceUnavailableError(asyncContext);
         return;
      }
      // The session is looked up from the invocation's context. Finding no session is the only
      // case reported as Unauthenticated.
      final MasterSession invocationMasterSession = masterSessionManager.find(asyncContext);
      if (invocationMasterSession == null) {
         LOGGER.debug("Unauthenticated attempt to invoke cancel(). No MasterSession found for this invocation.");
         this.setUnauthenticatedError(asyncContext);
         return;
      }
      LOGGER.trace("cancel({0}) invoked with MasterSession {1}",
            activationId, invocationMasterSession);
      final String tokenXml = invocationMasterSession.lookupActAsToken();
      // A session without an act-as token is reported as ServiceUnavailable rather than
      // Unauthenticated, and so is a token that fails to parse below.
      if (tokenXml == null) {
         LOGGER.debug("No SamlToken found for this MasterSession {0}",
               invocationMasterSession);
         this.setServiceUnavailableError(asyncContext);
         return;
      }
      final SamlToken samlToken;
      try {
         samlToken = tokenFactory.parseToken(tokenXml);
      } catch (final InvalidTokenException ex) {
         LOGGER.debug("Invalid token found in MasterSession {0}",
               invocationMasterSession);
         this.setServiceUnavailableError(asyncContext);
         return;
      }
      LOGGER.trace("Trying to cancel task with activationId={0}.", activationId);
      // The token is parsed before submitting, so a bad token fails on the caller's thread; the
      // Future returned by submit is dropped, so the outcome is seen only through asyncContext.
      executor.submit(this.cancelVcTask(activationId, asyncContext,
            endpointInstancePrivateKey, samlToken));
   }

   /**
    * Construct a runnable that will perform the cancel action.
    * @param activationId of the operation.
    * @param asyncContext AsyncContext for getting result or error.
    * @param privateKey Private key.
    * @param samlToken Token to use for authentication.
    * @return The constructed runnable.
    */
   Runnable cancelVcTask(final String activationId,
         final AsyncContext<Void> asyncContext, final PrivateKey privateKey, final SamlToken samlToken) {
      return new Runnable() {

         @Override
         public void run() {
            // Declared outside the try so the finally block can dispose it; it stays null if
            // createAuthenticated throws, and then nothing is disposed.
            VimServiceAdapter vimSvcAdapter = null;
            try {
               vimSvcAdapter = vimSvcAdapterFactory.createAuthenticated(
                     privateKey, samlToken);
               vimSvcAdapter.cancelTask(activationId);
               LOGGER.debug("Cancel({0}) succeeded.", activationId);
               // Success completes the context with a null result, since the context's type is
               // Void.
               asyncContext.setResult(null);
            } catch (final InvalidLogin e) {
               LOGGER.info(e, "Cannot login to Vim Service.");
               // Login and locale faults mean the endpoint could not talk to the VIM service, so
               // they surface as ServiceUnavailable rather than as task errors.
               setServiceUnavailableError(asyncContext);
            } catch (final InvalidLocale e) {
               LOGGER.debug(e, "Invaild Locale.");
               setServiceUnavailableError(asyncContext);
            } catch (final TaskNotFoundException e) {
               LOGGER.debug(e, "Task for activationId = {0} not found.", activationId);
               setTaskNotFoundError(asyncContext);
            } catch (final TaskNotCancellableException e) {
               LOGGER.debug(e, "Task for activationId = {0} not cancellable.", activationId);
               setTaskNotCancellableError(asyncContext);
            } catch (final VimServiceException e) {
               // Catch clauses are tried in order, so the task-specific mappings above take effect
               // before these two fallbacks, which report any other VimServiceException or
               // RuntimeException as ServiceUnavailable.
               handleUnexpectedException(activationId, asyncContext, e);
            } catch (final RuntimeException e) {
               handleUnexpectedException(activationId, asyncContext, e);
            } finally {
               // Runs on every path, success or error, so each adapter created in this runnable is
               // disposed once after use.
               if (vimSvcAdapter == null) {
                  LOGGER.trace("Vim Service adapter is null. Nothing to dispose.");
               } else {
                  LOGGER.trace("Disposing vim service adapter.");
                  vimSvcAdapter.dispose();
               }
            }
         }
      };
   }

   /**
    * @param masterSessionManager The masterSessionManager to set.
    */
   public void setMasterSessionManager(
         final MasterSessionManager masterSessionManager) {
      this.masterSessionManager = masterSessionManager;
   }

   /**
    * @param endpointInstancePrivateKey
    *           The endpointInstancePrivateKey to set.
    */
   public void setEndpointInstancePrivateKey(
         final PrivateKey endpointInstancePrivateKey) {
      this.endpointInstancePrivateKey = endpointInstancePrivateKey;
   }

   /**
    * @param vimSvcAdapterFactory
    *           The vimSvcAdapterFactory to set.
    */
   public void setVimSvcAdapterFactory(
         final VimServiceAdapterFactory vimSvcAdapterFactory) {
      this.vimSvcAdapterFactory = vimSvcAdapterFactory;
   }

   /**
    * @param executor
    *           The executor to set.
    */
   public void setExecutor(final ExecutorService executor) {
      this.executor = executor;
   }

   /**
    * @param vimServiceUri
    *           The vimServiceUri to set.
    */
   public void setVimServiceUri(final URI vimServiceUri) {
      this.vimServiceUri = vimServiceUri;
   }

   /**
    * @param localizableMessageFactory The localizableMessageFactory to set.
    */
   public void setLocalizableMessageFactory(
         final LocalizableMessageFactory localizableMessageFactory) {
      this.localizableMessageFactory = localizableMessageFactory;
   }

   /**
    * @param tokenFactory The tokenFactory to set.
    */
   public void setTokenFactory(final SamlTokenFactory tokenFactory) {
      this.tokenFactory = tokenFactory;
   }

   /**
    * @param asyncContext The AsyncContext on which to set the Unauthenticated Error.
    */
   void setUnauthenticatedError(final AsyncContext<?> asyncContext) {
      // Takes an AsyncContext of any type, unlike the other error setters, which take
      // AsyncContext<Void>. Each setter builds its standard error from a single localized message
      // looked up by key.
      asyncContext.setError(new Unauthenticated(
            Arrays.asList(localizableMessageFactory.getLocalizableMessage(
                  "com.vmware.vapi.endpoint.method.authentication.required")),
            null));
   }

   /**
    * @param asyncContext The AsyncContext on which to set the ServiceUnavailable Error.
    */
   void setServiceUnavailableError(final AsyncContext<Void> asyncContext) {
      asyncContext.setError(new ServiceUnavailable(
            Arrays.asList(localizableMessageFactory.getLocalizableMessage(
                  "com.vmware.vapi.endpoint.service.unavailable")),
            null));
   }

   /**
    * @param asyncContext The AsyncContext on which to set the NotFound Error.
    */
   void setTaskNotFoundError(final AsyncContext<Void> asyncContext) {
      asyncContext.setError(new NotFound(
            Arrays.asList(localizableMessageFactory.getLocalizableMessage(
                  "com.vmware.vapi.endpoint.object.notfound")),
            null));
   }

   /**
    * @param asyncContext The AsyncContext on which to set the NotAllowedInCurrentState Error.
    */
   void setTaskNotCancellableError(final AsyncContext<Void> asyncContext) {
      asyncContext.setError(new NotAllowedInCurrentState(
            Arrays.asList(localizableMessageFactory.getLocalizableMessage(
                  "com.vmware.vapi.endpoint.object.cannotcancel")),
            null));
   }

   /**
    * @param activationId of the operation.
    * @param asyncContext The AsyncContext on which to set the error
    * @param e The exception that occurred.
    */
   void handleUnexpectedException(final String activationId,
         final AsyncContext<Void> asyncContext, final Exception e) {
      // Shared fallback for exceptions with no specific mapping: the cause is logged at debug
      // level only, and the caller sees a generic ServiceUnavailable.
      LOGGER.debug(e,
            "Unexpected exception while trying to cancel activationId = {0}",
            activationId);
      setServiceUnavailableError(asyncContext);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void afterPropertiesSet() throws Exception {
      // For an ActivationImpl instance this returns the static LOGGER as well as the seven
      // injected fields, so all of them must be non-null. f.get needs no setAccessible because
      // this class declares the private fields, and for the static field the instance argument is
      // ignored.
      final Field[] fields = this.getClass().getDeclaredFields();
      for (final Field f : fields) {
         final Object v = f.get(this);
         // Throws a NullPointerException whose message is the field name, e.g. tokenFactory when
         // setTokenFactory was never called, which fails bean initialization.
         Objects.requireNonNull(v, f.getName());
      }
   }
}
