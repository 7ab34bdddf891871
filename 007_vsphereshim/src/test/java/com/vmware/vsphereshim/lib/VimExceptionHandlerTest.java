/*
 * Checks how VIM faults and other exceptions become vAPI standard errors through
 * VimExceptionConverterImpl, VimExceptionHandler and ErrorLib: which error type each fault maps
 * to, the order of the messages, the unreachable-server case, and the pass-through of vAPI errors
 * and wrapping of checked exceptions.
 */
package com.vmware.vsphereshim.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.exception.RemoteException;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class VimExceptionHandlerTest {

   /**
    * JUnit makes a new test instance for each test, so each test gets its own converter.
    */
   private final VimExceptionConverterImpl converter = new VimExceptionConverterImpl();

   @Test
   void faultsTheActivitiesMeetBecomeTheirApiErrors() {
      // The vim NotFound fault and the vmodl ManagedObjectNotFound both map to NotFound; the fully
      // qualified name keeps the vim fault apart from the vAPI NotFound imported here.
      assertInstanceOf(NotFound.class,
            converter.convertToRuntimeException(new com.vmware.vim.binding.vim.fault.NotFound()));
      assertInstanceOf(NotFound.class, converter.convertToRuntimeException(new ManagedObjectNotFound()));
      assertInstanceOf(NotAllowedInCurrentState.class,
            converter.convertToRuntimeException(new InvalidPowerState()));
      assertInstanceOf(ResourceBusy.class, converter.convertToRuntimeException(new TaskInProgress()));
      assertInstanceOf(InvalidArgument.class,
            converter.convertToRuntimeException(new com.vmware.vim.binding.vmodl.fault.InvalidArgument()));
      // Authentication and permission faults both map to Unauthorized.
      assertInstanceOf(Unauthorized.class, converter.convertToRuntimeException(new NotAuthenticated()));
      assertInstanceOf(Unauthorized.class, converter.convertToRuntimeException(new NoPermission()));
   }

   @Test
   void faultMessageLeadsWithTheFaultType() {
      TaskInProgress fault = new TaskInProgress();
      ResourceBusy error = (ResourceBusy) VimExceptionHandler.convertVimToVapiError(fault);
      // The first message id is the fault's type name with .summary around it.
      assertEquals("vmsg.TaskInProgress.summary", error.getMessages().get(0).getId());
   }

   @Test
   void activityMessageComesFromTheBundleAheadOfTheFaultsOwn() {
      // The activity's message id and its argument vm-42 fill the first message from the bundle,
      // and the fault's own summary follows it.
      NotFound error = ErrorLib.convertVimToVapiError(new ManagedObjectNotFound(), NotFound.class,
            "com.vmware.api.vcenter.vm.not_found", "vm-42");
      List<LocalizableMessage> messages = error.getMessages();
      assertEquals("com.vmware.api.vcenter.vm.not_found", messages.get(0).getId());
      assertEquals("VM: Not found (vm-42).", messages.get(0).getDefaultMessage());
      assertEquals("vmsg.ManagedObjectNotFound.summary", messages.get(1).getId());
   }

   @Test
   void unreachableServerIsServiceUnavailable() {
      // A RemoteException with a null cause counts as an unreachable server and becomes
      // ServiceUnavailable with the vpxd_unavailable message.
      RuntimeException error = converter.convertToRuntimeException(
            new RemoteException("connection refused", null));
      LocalizableMessage message = ((ServiceUnavailable) error).getMessages().get(0);
      assertEquals("com.vmware.api.vcenter.vpxd_unavailable", message.getId());
      assertEquals("Management server unavailable.", message.getDefaultMessage());
   }

   @Test
   void apiErrorsPassAndCheckedExceptionsAreWrapped() {
      NotFound notFound = new NotFound();
      // A vAPI error comes back as the same object.
      assertSame(notFound, converter.convertToRuntimeException(notFound));
      IOException io = new IOException("disk");
      // A checked exception comes back wrapped in a runtime exception whose cause is the original.
      assertSame(io, converter.convertToRuntimeException(io).getCause());
   }
}
