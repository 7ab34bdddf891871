/*
 * Maps failures from the VIM bindings onto the standard VAPI error types, so callers see one error
 * model. convertVimToVapiError accepts only VIM faults. convertToRuntimeException accepts any
 * Throwable and also handles VAPI errors, cancellation, connection failures and plain Java
 * exceptions. Both send VIM faults into the same two private mappers. Each mapper first turns the
 * fault into localized messages through ErrorLib, then picks a VAPI error class from an instanceof
 * chain in which the first match wins. A fault that matches no branch is logged and becomes a
 * generic VAPI Error carrying the same messages.
 */
package com.vmware.vsphereshim.lib;

import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Canceled;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vim.binding.vim.fault.CannotAccessFile;
import com.vmware.vim.binding.vim.fault.CannotAccessLocalSource;
import com.vmware.vim.binding.vim.fault.CannotAccessVmComponent;
import com.vmware.vim.binding.vim.fault.ConcurrentAccess;
import com.vmware.vim.binding.vim.fault.InsufficientResourcesFault;
import com.vmware.vim.binding.vim.fault.InsufficientStorageSpace;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.MigrationFault;
import com.vmware.vim.binding.vim.fault.NoCompatibleDatastore;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.fault.ResourceInUse;
import com.vmware.vim.binding.vim.fault.ResourceNotAvailable;
import com.vmware.vim.binding.vim.fault.StorageVmotionIncompatible;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.VmConfigFault;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.HostCommunication;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for converting VIM errors and exceptions into VAPI errors and
 * exceptions.
 */
public class VimExceptionHandler {

    /**
     * Used only to record faults and exceptions that fall outside every known mapping, before they
     * are converted or rethrown.
     */
    private static final Logger logger =
            LoggerFactory.getLogger(VimExceptionHandler.class);
    /**
     * Builds the fixed vpxd_unavailable message for connection failures in
     * convertToRuntimeException; it is created once, when the class loads.
     */
    private static final LocalizableMessageFactory messageFactory =
        MessageLib.getMessageFactory();
    /**
     * Convert the supplied VIM exception to a VAPI error.
     *
     * @param e The VIM exception to be converted.
     * @return  The VAPI error.
     */
    public static com.vmware.vapi.std.errors.Error convertVimToVapiError(Exception e) {
        // MethodFault is tested before RuntimeFault, so a fault that is an instance of both is
        // mapped by the MethodFault table.
        if (e instanceof MethodFault) {
            return convertMethodFaultToVapiError((MethodFault)e);
        } else if (e instanceof RuntimeFault) {
            return convertRuntimeFaultToVapiError((RuntimeFault)e);
        } else {
            // Anything that is not a VIM fault is not converted but logged and thrown, so this
            // method never returns for such input.
            logger.error("Unexpected VIM exception, got Java exception", e);
            throw new RuntimeException("Unexpected VIM exception, got Java exception", e);
        }
    }

    private static com.vmware.vapi.std.errors.Error convertMethodFaultToVapiError(MethodFault f) {
        // Messages are built before the type is inspected, so every branch, including the
        // fallback, carries the same localized text and only the error class differs.
        final List<LocalizableMessage> msgList = com.vmware.vsphereshim.lib.ErrorLib.convertMethodFaultToVapiMessages(f);

        // The chain is first-match, so a fault type that extends a type tested further down must
        // stay above it or it would take the later mapping. For example, an InvalidPowerState
        // fault ends in NotAllowedInCurrentState at its own branch and never reaches the
        // ResourceBusy of the InvalidState branch below it.
        if (isCannotAccessEntityException(f)) {
            return VapiErrorBuilder.build(ResourceInaccessible.class, msgList);
        } else if (f instanceof InvalidName) {
            final InvalidName invalidNameEx = (InvalidName)f;
            return VapiErrorBuilder.build(InvalidArgument.class, msgList);
        } else if (f instanceof InvalidPowerState) {
            return VapiErrorBuilder.build(NotAllowedInCurrentState.class, msgList);
        } else if (f instanceof InvalidState) {
            // InvalidState, ConcurrentAccess and TaskInProgress all map to ResourceBusy, so
            // callers cannot tell these three apart by error class alone.
            return VapiErrorBuilder.build(ResourceBusy.class, msgList);
        } else if (f instanceof StorageVmotionIncompatible ||
                   f instanceof NoCompatibleDatastore ||
                   f instanceof InsufficientStorageSpace ||
                   f instanceof InsufficientResourcesFault) {
            // Storage vMotion incompatibility, no compatible datastore, and lack of storage or
            // resources share UnableToAllocateResource; ResourceNotAvailable and MigrationFault
            // below map to it as well.
            return VapiErrorBuilder.build(UnableToAllocateResource.class, msgList);
        } else if (f instanceof ConcurrentAccess) {
            return VapiErrorBuilder.build(ResourceBusy.class, msgList);
        } else if (f instanceof NotFound) {
            return VapiErrorBuilder.build(com.vmware.vapi.std.errors.NotFound.class, msgList);
        } else if (f instanceof ResourceInUse) {
            final ResourceInUse resourceInUseEx = (ResourceInUse)f;
            resourceInUseEx.getName();
            resourceInUseEx.getType();
            return VapiErrorBuilder.build(com.vmware.vapi.std.errors.ResourceInUse.class, msgList);
        } else if (f instanceof ResourceNotAvailable) {
            return VapiErrorBuilder.build(UnableToAllocateResource.class, msgList);
        } else if (f instanceof TaskInProgress) {
            return VapiErrorBuilder.build(ResourceBusy.class, msgList);
        } else if (f instanceof MigrationFault) {
            return VapiErrorBuilder.build(UnableToAllocateResource.class, msgList);
        } else if (f instanceof VmConfigFault) {
            return VapiErrorBuilder.build(InvalidArgument.class, msgList);
        } else {
            // Unknown MethodFault subtypes are not rejected; they are logged and returned as the
            // base VAPI Error with the converted messages.
            logger.error("Unexpected MethodFault", f);
            return VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, msgList);
        }
    }

    private static com.vmware.vapi.std.errors.Error convertRuntimeFaultToVapiError(RuntimeFault f) {
        // Same pattern as the MethodFault mapper, but the messages come from the RuntimeFault
        // conversion in ErrorLib.
        final List<LocalizableMessage> msgList = com.vmware.vsphereshim.lib.ErrorLib.convertRuntimeFaultToVapiMessages(f);

        // HostCommunication is reported as ResourceInaccessible, the same class used for the file
        // and component access faults.
        if (f instanceof HostCommunication) {
            return VapiErrorBuilder.build(ResourceInaccessible.class, msgList);
        } else if (f instanceof com.vmware.vim.binding.vmodl.fault.InvalidArgument) {
            final com.vmware.vim.binding.vmodl.fault.InvalidArgument invalidArgumentEx = (com.vmware.vim.binding.vmodl.fault.InvalidArgument)f;
            return VapiErrorBuilder.build(InvalidArgument.class, msgList);
        } else if (f instanceof ManagedObjectNotFound) {
            return VapiErrorBuilder.build(com.vmware.vapi.std.errors.NotFound.class, msgList);
        } else if (f instanceof NotSupported) {
            return VapiErrorBuilder.build(Unsupported.class, msgList);
        } else if (f instanceof SecurityError) {
            return VapiErrorBuilder.build(Unauthorized.class, msgList);
        } else {
            logger.error("Unexpected RuntimeFault", f);
            return VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, msgList);
        }
    }

    /**
     * Convert supplied Java error or exception to a VAPI error or runtime
     * exception.
     *
     * @param t The Java error or exception that was encountered.
     * @return  The converted VAPI error or runtime exception.
     */
    public static RuntimeException convertToRuntimeException(Throwable t) {
        // A VAPI error is returned unchanged, so passing an already converted error through again
        // does not wrap it twice. This check must precede the generic RuntimeException branch.
        if (t instanceof com.vmware.vapi.std.errors.Error) {
            return (com.vmware.vapi.std.errors.Error)t;
        } else if (t instanceof MethodFault) {
            return convertMethodFaultToVapiError((MethodFault)t);
        } else if (t instanceof RuntimeFault) {
            return convertRuntimeFaultToVapiError((RuntimeFault)t);
        } else if (t instanceof CancellationException) {
            // Cancellation becomes a Canceled error whose message uses the vcenter error id, the
            // exception's localized text as default message, and no arguments.
            final LocalizableMessage msg = new LocalizableMessage.Builder("com.vmware.api.vcenter.error",
                                                                          t.getLocalizedMessage(),
                                                                          new ArrayList<String>())
                    .build();

            // Make sure we have a default message
            if (msg.getDefaultMessage() == null) {
                // getLocalizedMessage may be null, so a null default message is replaced with an
                // empty string to keep it non-null.
                msg.setDefaultMessage("");
            }

            return VapiErrorBuilder.build(Canceled.class, msg);
        } else if (t instanceof RemoteException ||
                   t instanceof UnexpectedStatusCodeException) {
            // RemoteException and UnexpectedStatusCodeException lose their own text: both become
            // ServiceUnavailable with a fixed message that has no arguments.
            final LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.vpxd_unavailable",
                                                                                new String[0]);
            return VapiErrorBuilder.build(ServiceUnavailable.class, msg);
        } else if (t instanceof RuntimeException) {
            // Other unchecked exceptions pass through as they are. They are tested after the VAPI
            // and VIM cases, so those are still converted.
            return (RuntimeException)t;
        } else if (t instanceof java.lang.Error) {
            // JVM errors are rethrown rather than returned, so a caller's throw of the result is
            // never reached for them.
            throw (java.lang.Error)t;
        } else {
            logger.error("Unexpected exception", t);
            // Only checked exceptions not covered above reach here; they are logged and wrapped,
            // keeping the original as the cause.
            return new RuntimeException("Unexpected exception", t);
        }
    }

    /**
     * True only for the three file and component access faults, which the MethodFault mapper
     * reports as ResourceInaccessible.
     */
    private static boolean isCannotAccessEntityException(Throwable t) {
        if (t instanceof CannotAccessFile ||
            t instanceof CannotAccessLocalSource ||
            t instanceof CannotAccessVmComponent) {
            return true;
        }

        return false;
    }
}
