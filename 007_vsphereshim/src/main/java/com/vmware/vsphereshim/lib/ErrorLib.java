package com.vmware.vsphereshim.lib;

import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vsphereshim.query.dataservice.impl.QueryBaseImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for the different vAPI, VIM and QueryLib Error handling
 */
public abstract class ErrorLib {

   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

   private static final Logger logger = LoggerFactory.getLogger(ErrorLib.class);

   /**
    * VIM messages with this key are dropped when converting.
    */
   private static final String BACKTRACE_KEY = "backtrace";

   private static final String UNAVAILABLE_DEFAULT_MSG = "Default Message is not available";

   /**
    * Utility method to construct Unauthenticated faults with the given message
    * @param message Message
    * @return Unauthenticated
    */
   public static Unauthenticated createUnauthenticated(LocalizableMessage message) {
      // A null message falls back to the default unauthenticated message key.
      if (message == null) {
         message = messageFactory.getLocalizableMessage(
         "com.vmware.api.vcenter.unauthenticated");
      }
      return new Unauthenticated(Arrays.asList(message), null);
   }

   /**
    * Utility method to construct Unauthenticated faults with no arguments
    * @return Unauthenticated
    */
   public static Unauthenticated createUnauthenticated() {
      return createUnauthenticated(null);
   }

   /**
    * Utility method to construct Unauthorized faults
    * @return Unauthorized fault
    */
   public static Unauthorized createUnauthorized() {
      LocalizableMessage msg = messageFactory.getLocalizableMessage(
            "com.vmware.api.vcenter.unauthorized");
      return new Unauthorized(Arrays.asList(msg), null);
   }

   /**
    * Utility method to construct generic Error faults
    * @return Error
    */
   public static com.vmware.vapi.std.errors.Error createError() {
      LocalizableMessage msg = messageFactory.getLocalizableMessage(
         "com.vmware.api.vcenter.error");
      return new com.vmware.vapi.std.errors.Error(Arrays.asList(msg), null);
   }

   /**
    * Anything that is not a VIM fault, including null, adds no messages. This is what ends the
    * recursion through fault causes.
    */
   private static List<LocalizableMessage> convertVimFaultToVapiMessages(
      Exception vimError) {

      if (vimError instanceof com.vmware.vim.binding.vmodl.MethodFault) {
         return convertMethodFaultToVapiMessages((com.vmware.vim.binding.vmodl.MethodFault)vimError);
      } else if (vimError instanceof com.vmware.vim.binding.vmodl.RuntimeFault) {
         return convertRuntimeFaultToVapiMessages((com.vmware.vim.binding.vmodl.RuntimeFault)vimError);
      } else {
         return new ArrayList<>();
      }
   }
   /**
    * Utility method to convert a VIM MethodFault, its cause and messages into the
    * corresponding list of vAPI Messages
    * @param vimError Vim Method Fault
    * @return List of LocalizableMessage
    */
   public static List<LocalizableMessage> convertMethodFaultToVapiMessages(
         com.vmware.vim.binding.vmodl.MethodFault vimError) {

      // Null gives an empty list. Resulting order is this fault's summary, then its own messages,
      // then the cause's messages, recursively. A fault with one message and a cause with none
      // gives [summary, message, cause summary].
      if (vimError == null)
         return new ArrayList<>();

      // recursively handle faultCause
      List<LocalizableMessage> msgList =
         convertVimFaultToVapiMessages(vimError.getFaultCause());

      // Add top level messages at the front
      List<LocalizableMessage> vimMsgList
         = convertVimtoVapiLocalizableMessages(vimError.getFaultMessage());
      if (vimMsgList != null) {
         msgList.addAll(0, vimMsgList);
      }
      msgList.add(0, getTopLevelMessage(vimError));
      return msgList;
   }

   /**
    * Utility method to convert a RuntimeFault, its cause and messages into the
    * corresponding list of LocalizableMessages
    *
    * @param vimError
    *           Vim Runtime Fault
    * @return List of LocalizableMessage
    */
   public static List<LocalizableMessage> convertRuntimeFaultToVapiMessages(
         RuntimeFault vimError) {
      // Null gives an empty list. Otherwise the order matches convertMethodFaultToVapiMessages:
      // summary, own messages, then the cause's messages.
      if (vimError == null) {
         return new ArrayList<LocalizableMessage>();
      }
      // recursively handle faultCause
      List<LocalizableMessage> msgList = convertVimFaultToVapiMessages(vimError.getFaultCause());
      // Add top level messages at the front
      List<LocalizableMessage> vimMsgList =
         convertVimtoVapiLocalizableMessages(vimError.getFaultMessage());
      if (vimMsgList != null) {
         //Add vimMsgList at the top
         msgList.addAll(0, vimMsgList);
      }
      msgList.add(0, getTopLevelMessage(vimError));
      return msgList;
   }

   /**
    * The id comes from the last segment of the fault's type name, so "vim.fault.NoDiskSpace" gives
    * "vmsg.NoDiskSpace.summary". A fault without a message gets the fixed default text.
    */
   private static LocalizableMessage getTopLevelMessage(Exception vimError) {
      String faultName = VlsiUtil.getTypeName(vimError.getClass()).getName();
      String msgId = "vmsg." + faultName.substring(faultName.lastIndexOf(".") + 1) + ".summary";
      String defaultMsg = vimError.getMessage() == null ? UNAVAILABLE_DEFAULT_MSG : vimError.getMessage();
      LocalizableMessage message = new LocalizableMessage.Builder(msgId, defaultMsg, new ArrayList<Object>(0)).build();
      return message;
   }

   /**
    * A null array returns null rather than an empty list, and callers check for that. Each kept
    * key gets a "vmsg." prefix.
    */
   private static List<LocalizableMessage> convertVimtoVapiLocalizableMessages(
         com.vmware.vim.binding.vmodl.LocalizableMessage[] vimMsgList) {

      if (vimMsgList == null) {
         return null;
      }

      List<LocalizableMessage> msgList = new ArrayList<>(vimMsgList.length);
      //Filtering out the backtrace of the exception from the localized messages
      for (com.vmware.vim.binding.vmodl.LocalizableMessage m : vimMsgList) {
         if (!m.getKey().equals(BACKTRACE_KEY)) {
            String defaultLocalizableMessage = m.getMessage() == null ? UNAVAILABLE_DEFAULT_MSG : m.getMessage();
            LocalizableMessage msg = new LocalizableMessage.Builder("vmsg." + m.getKey(), defaultLocalizableMessage, new ArrayList<Object>(0)).build();
            msgList.add(msg);
         }
      }
      return msgList;
   }
  /**
    * Utility method to convert a VIM Exception to a given vAPI Error type based
    * on the given msg Id and args
    *
    * @param vimError
    *           VIM Method Fault
    * @param clazz
    *           Vapi Error type
    * @param msgId
    *           message Id for vAPI error
    * @param args
    *           Message args
    * @return specific vAPI error with specific message Id
    */
   public static <T extends com.vmware.vapi.std.errors.Error> T convertVimToVapiError(Exception vimError,
         Class<T> clazz, String msgId, String... args) {
      // The message built from msgId and args is placed first, ahead of every message taken from
      // the fault.
      List<LocalizableMessage> msgList = convertVimFaultToVapiMessages(vimError);
      T err;
      try {
         // The error type must have an accessible no-argument constructor, otherwise an
         // AssertionError is thrown.
         err = clazz.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
         throw new AssertionError("Should not happen");
      }
      // Add vAPI message at the front
      LocalizableMessage msg = messageFactory.getLocalizableMessage(msgId, args);
      msgList.add(0, msg);
      err.setMessages(msgList);
      return err;
   }

   /**
    * Utility method to convert a VIM Exception to a given vAPI Error type
    * 
    * @param vimError
    *           VIM Method Fault
    * @param clazz
    *           vAPI Error type
    * @return vAPI error
    */
   public static <T extends com.vmware.vapi.std.errors.Error> T convertVimToVapiError(Exception vimError,
         Class<T> clazz) {
      // Unlike the overload above, no vAPI message is added in front. The list holds only the
      // fault's own messages.
      List<LocalizableMessage> msgList = convertVimFaultToVapiMessages(vimError);
      T err;
      try {
         err = clazz.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
         throw new AssertionError("Should not happen");
      }
      err.setMessages(msgList);
      return err;
   }

   /**
    * The result is returned, not thrown. Data service unavailability becomes ServiceUnavailable
    * with a generic message ahead of the service's own messages. Unauthenticated keeps its
    * messages, and any other cause, including null, is returned unchanged.
    */
   public static Throwable convertQueryLibException(ExecutionException exception) {
      Throwable cause = exception.getCause();
      if (cause instanceof QueryBaseImpl.DataServiceUnavailableException) {
         QueryBaseImpl.DataServiceUnavailableException ex =
            (QueryBaseImpl.DataServiceUnavailableException) cause;
         LocalizableMessage msg = messageFactory.getLocalizableMessage(
            "com.vmware.api.vcenter.data_service_unavailable");
         List<LocalizableMessage> msgs = new ArrayList<>(ex.getMessages().size());
         msgs.add(msg);
         msgs.addAll(ex.getMessages());
         return new ServiceUnavailable(msgs, null);
      } else if (cause instanceof QueryBaseImpl.DataserviceUnauthenticatedException) {
         QueryBaseImpl.DataserviceUnauthenticatedException ex =
            (QueryBaseImpl.DataserviceUnauthenticatedException) cause;
         return new Unauthenticated(ex.getMessages(), null);
      } else if (cause instanceof IllegalArgumentException) {
         return cause;
      }
      return cause;
   }
}
