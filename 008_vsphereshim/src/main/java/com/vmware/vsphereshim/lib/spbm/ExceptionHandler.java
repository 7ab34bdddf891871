/*
 * Maps vSphere and PBM faults, and a few Java exception types, to vAPI standard errors. The fault
 * paths first build a message list through ErrorLib and then pick the vAPI error class from the
 * fault's type. That list holds the fault's summary first, then its own messages without
 * backtraces, then the messages of its nested cause. convertToVapiError accepts only faults and
 * throws for anything else. convertToRuntimeException accepts any throwable and returns or throws
 * something a caller can raise.
 */
package com.vmware.vsphereshim.lib.spbm;

import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Canceled;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.ResourceInUse;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler {

   private static final Logger logger = LoggerFactory.getLogger(ExceptionHandler.class);

   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

   /**
    * Throws instead of returning for a plain Java exception, so callers get a vAPI error only for
    * MethodFault or RuntimeFault input.
    */
   public static com.vmware.vapi.std.errors.Error
      convertToVapiError(Exception e) {
      if (e instanceof MethodFault) {
         return convertMethodFaultToVapiError((MethodFault) e);
      } else if (e instanceof RuntimeFault) {
         return convertRuntimeFaultToVapiError((RuntimeFault) e);
      } else {
         logger.error("Unexpected PBM exception, got Java exception", e);
         throw new RuntimeException("Unexpected PBM exception, got Java exception", e);
      }
   }

   /**
    * Type checks run in order and the first match wins. PBMFault and unlisted faults both become
    * the generic vAPI Error, but only unlisted ones are logged as unexpected.
    */
   private static com.vmware.vapi.std.errors.Error
      convertMethodFaultToVapiError(MethodFault f) {

      List<LocalizableMessage> msgList = ErrorLib.convertMethodFaultToVapiMessages(f);
      if (f instanceof NotFound) {
         return VapiErrorBuilder.build(com.vmware.vapi.std.errors.NotFound.class, msgList);
      } else if (f instanceof ResourceInUse) {
         return VapiErrorBuilder.build(com.vmware.vapi.std.errors.ResourceInUse.class, msgList);
      } else if (f instanceof PBMFault) {
         return VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, msgList);
      } else {
         logger.error("Unexpected MethodFault", f);
         return VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, msgList);
      }
   }

   /**
    * Uses the same first-match order for runtime faults: argument, authentication and security
    * faults map to their vAPI counterparts, and anything else is logged and becomes a generic
    * Error.
    */
   private static com.vmware.vapi.std.errors.Error
      convertRuntimeFaultToVapiError(RuntimeFault f) {

      List<LocalizableMessage> msgList = ErrorLib.convertRuntimeFaultToVapiMessages(f);
      if (f instanceof InvalidArgument) {
         return VapiErrorBuilder.build(com.vmware.vapi.std.errors.InvalidArgument.class, msgList);
      } else if (f instanceof NotAuthenticated) {
         return VapiErrorBuilder.build(Unauthenticated.class, msgList);
      } else if (f instanceof SecurityError) {
         return VapiErrorBuilder.build(Unauthorized.class, msgList);
      } else {
         logger.error("Unexpected RuntimeFault", f);
         return VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, msgList);
      }
   }

   public static RuntimeException convertToRuntimeException(Throwable t) {
      if (t instanceof com.vmware.vapi.std.errors.Error) {
         return (com.vmware.vapi.std.errors.Error) t;
      } else if (t instanceof MethodFault) {
         return convertMethodFaultToVapiError((MethodFault) t);
      } else if (t instanceof RuntimeFault) {
         return convertRuntimeFaultToVapiError((RuntimeFault) t);
      } else if (t instanceof CancellationException) {
         LocalizableMessage msg = new LocalizableMessage.Builder("com.vmware.api.vcenter.error",
            t.getLocalizedMessage(), new ArrayList<String>()).build();
         // Ensure the default message is never null
         if (msg.getDefaultMessage() == null) {
            msg.setDefaultMessage("");
         }
         return VapiErrorBuilder.build(Canceled.class, msg);
      } else if (t instanceof UnexpectedStatusCodeException
         && ((UnexpectedStatusCodeException) t).getStatusCode() == 503) {
         // Only status 503 becomes ServiceUnavailable; other status codes fall through to the
         // later branches.
         LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.spbm_unavailable");
         return VapiErrorBuilder.build(ServiceUnavailable.class, msg);
      } else if (t instanceof RuntimeException) {
         // Other unchecked exceptions are returned unchanged for the caller to throw.
         return (RuntimeException) t;
      } else if (t instanceof Error) {
         // Error here is java.lang.Error, because the vAPI Error is written fully qualified
         // throughout this file; JVM errors are rethrown, not wrapped.
         throw (Error) t;
      } else {
         logger.error("Unexpected exception", t);
         // Only checked exceptions and other non-Error throwables get here; they are logged and
         // wrapped with the original kept as the cause.
         return new RuntimeException("Unexpected exception", t);
      }
   }
}
