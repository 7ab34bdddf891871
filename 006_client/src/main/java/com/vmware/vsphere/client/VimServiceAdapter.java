package com.vmware.vsphere.client;

import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.security.PrivateKey;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VimServiceAdapter is a Vim API binding built on top of
 * {@link VimServiceInstanceContentAccessor}
 *
 * Usage Example: VimServiceAdapter vimAdapter = factory.createAuthenticated(solutionUser);
 *
 * SessionManager sessionMgr = vimAdapter.getVimAccessor().getSessionManager();
 * Any vCenter Api calls use the VlsiClient instance accessed from
 * vimAdapter.getVimAccessor().getClient()
 *
 * vimAdapter.dispose();
 */
public class VimServiceAdapter {
   private static final Logger logger = LoggerFactory.getLogger(VimServiceAdapter.class);
   private static final String LOCALE = "en_US";
   /**
    * Upper bound on how long dispose blocks for the logout reply.
    */
   private static final long MILLISECONDS_TO_WAIT_FOR_LOGOUT = 1000;
   private final VimServiceInstanceContentAccessor vimAccessor;
   private SessionManager vcSessionManager;

   VimServiceAdapter(VimServiceInstanceContentAccessor vimAccessor) {
      this.vimAccessor = Objects.requireNonNull(vimAccessor);
   }

   /**
    * Logs into vCenter Server.
    * @throws InvalidLogin
    *    thrown when vCenter authentication fails.
    */
   public void login(PrivateKey pk, SamlToken samlToken) throws InvalidLogin {
      // Stored before logging in, so dispose still logs out through this stub even if loginByToken
      // throws.
      vcSessionManager = vimAccessor.getSessionManager();
      RequestContextImpl reqCtx = prepareSignInfo(pk, samlToken);

      // The signing context goes on this stub only. Stubs created later from the accessor do not
      // carry it.
      vimAccessor.setRequestContext(vcSessionManager, reqCtx);
      try {
         // InvalidLocale is swallowed, so login returns normally. Only InvalidLogin reaches the
         // caller.
         vcSessionManager.loginByToken(LOCALE);
      } catch (InvalidLocale e) {
         // No action needed
      }
   }

   /*
    * Logs out of vCenter if a session was opened, waiting a bounded time for
    * the logout, then disposes of the underlying accessor and its VLSI client.
    * Failures are logged and not rethrown.
    */
   public void dispose() {
      // Null when login was never called, so no logout is attempted.
      if (vcSessionManager != null) {
         try {
            final Future<Void> f = new BlockingFuture<>();
            vcSessionManager.logout(f);
            // A timeout after 1000 ms is caught below like any other failure, and disposal of the
            // accessor still follows.
            f.get(MILLISECONDS_TO_WAIT_FOR_LOGOUT, TimeUnit.MILLISECONDS);

            logger.debug("Successfully logged out.");
         } catch (Exception e) {
            logger.info("Logout from vCenter failed.", e);
         }
      }
      // Runs whether or not logout succeeded, so the client is always shut down.
      try {
         vimAccessor.dispose();
      } catch (Exception e) {
         logger.warn("Failed disposing of vimAccessor.", e);
      }
   }

   public VimServiceInstanceContentAccessor getVimAccessor() {
      return vimAccessor;
   }

   public SessionManager getVcSessionManager() {
      return vcSessionManager;
   }

   public String getSessionId() {
      return vimAccessor.getClient().getBinding().getSession().getId();
   }

   /**
    * @return Request context to be used for sending request to vCenter
    *         server
    */
   private RequestContextImpl prepareSignInfo(PrivateKey pk, SamlToken samlToken) {

      RequestContextImpl reqCtx = new RequestContextImpl();

      SignInfo signInfo = new SignInfoImpl(pk, samlToken);
      reqCtx.setSignInfo(signInfo);

      return reqCtx;
   }
}
