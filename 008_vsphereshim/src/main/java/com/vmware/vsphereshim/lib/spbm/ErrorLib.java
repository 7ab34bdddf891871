package com.vmware.vsphereshim.lib.spbm;

import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that build vAPI errors and turn vSphere faults into ordered lists of vAPI
 * messages.
 */
public abstract class ErrorLib {

   private static final LocalizableMessageFactory messageFactory
   = MessageLib.getMessageFactory();

   private static final Logger logger = LoggerFactory.getLogger(ErrorLib.class);

   private static final String BACKTRACE_KEY = "backtrace";

   private static final String UNAVAILABLE_DEFAULT_MSG
      = "Default Message is not available";

   /**
    * Creates a vAPI Unauthenticated error object.
    *
    * @param msg the localizable message that should be internalized into the
    *            resulting error object.
    * @return a newly-created Unauthenticated error object
    */
   public static Unauthenticated createUnauthenticated(
         LocalizableMessage msg) {
      // A null message falls back to the bundle's generic text, so the error always carries
      // exactly one message.
      if (msg == null) {
         msg = messageFactory.getLocalizableMessage(
               "com.vmware.api.vcenter.unauthenticated" ) ;
      }
      return new Unauthenticated(Arrays.asList(msg) , null);
   }

   /**
    * Creates VAPI Unsupported error object
    * @return Unsupported error object
    */
   public static Unsupported createUnsupported() {
      return createUnsupported(null);
   }

   /**
    * Creates a vAPI Unsupported error object.
    *
    * @param msg the localizable message that should be internalized into the
    *            resulting error object.
    * @return a newly-created Unsupported error object
    */
   public static Unsupported createUnsupported(LocalizableMessage msg) {
      if (msg == null) {
         msg = messageFactory.getLocalizableMessage(
               "com.vmware.api.vcenter.spbm_api_unsupported" );
      }
      return new Unsupported( Arrays.asList( msg ), null );

   }

   /**
    * Creates a vAPI Unauthenticated error object.
    *
    * @return a newly-created Unauthenticated error object
    */
   public static Unauthenticated createUnauthenticated() {
      return createUnauthenticated(null);
   }

   /**
    * Builds a generic vAPI Error that carries the bundle's single generic error message.
    */
   public static com.vmware.vapi.std.errors.Error createError() {
      LocalizableMessage msg = messageFactory.getLocalizableMessage(
            "com.vmware.api.vcenter.error");
      return new com.vmware.vapi.std.errors.Error(Arrays.asList(msg), null);
   }

   /**
    * Translates vSphere faults into a list of vAPI LocalizableMessages
    * according to the vAPI fault model.
    *
    * @param vimFaults vSphere API faults to be converted
    *        to vAPI messages.
    * @return a list of vAPI messages that represents the input faults
    */
   public static List<LocalizableMessage> convertFaultToVapiMessages(Exception[] vimFaults) {
      List<LocalizableMessage> localizableMessageList = new ArrayList<LocalizableMessage>();
      // A null or empty array gives an empty list. Otherwise the messages of each fault are
      // appended in array order.
      if (!ArrayUtils.isEmpty(vimFaults)) {
         for (Exception exception : vimFaults) {
            localizableMessageList.addAll(convertFaultToVapiMessages(exception));
         }
      }
      return localizableMessageList;
   }

   /**
    * Translates a vSphere fault into a converted state appropriate for
    * deserialization into a vAPI LocalizableMessage list, which then
    * can be internalized a vAPI error object.
    *
    * @param vimFaults a vSphere API fault or nested fault to be converted
    *        to a vAPI LocalizableMessage list.
    * @return a vAPI LocalizableMessage list that represents the input fault
    */
   public static List<LocalizableMessage> convertFaultToVapiMessages(Exception vimFaults) {
      List<LocalizableMessage> errorList = null;
      // Anything that is not a vSphere fault, null included, yields an empty mutable list. Callers
      // insert into the returned list, so it must never be immutable.
      if (vimFaults instanceof MethodFault) {
         errorList = convertMethodFaultToVapiMessages((MethodFault) vimFaults);
      } else if (vimFaults instanceof RuntimeFault) {
         errorList = convertRuntimeFaultToVapiMessages((RuntimeFault) vimFaults);
      } else {
         errorList = new ArrayList<LocalizableMessage>();
      }
      return errorList;
   }

   /**
    * Translate a vSphere MethodFault into a converted state appropriate for
    * deserialization into a vAPI LocalizableMessage list, which then
    * can be internalized a vAPI error object.
    *
    * @param vimMethodFault a vSphere API MethodFault or nested MethodFault
    *        to be converted to a vAPI LocalizableMessage list.
    * @return a vAPI LocalizableMessage list that represents the input fault
    */
   public static List<LocalizableMessage> convertMethodFaultToVapiMessages(MethodFault vimMethodFault) {
      if (vimMethodFault == null) {
         return new ArrayList<LocalizableMessage>();
      }

      // The cause chain is converted first, recursing until a cause is null or not a fault. The
      // fault's own messages are then inserted at index 0, and the summary is inserted ahead of
      // them. The result reads: summary, own messages, then the cause's messages.
      List<LocalizableMessage> msgList = convertFaultToVapiMessages(vimMethodFault.getFaultCause());
      List<LocalizableMessage> vimMsgList = convertToVapiLocalizableMessages(vimMethodFault.getFaultMessage());
      // A null message array from the fault means there are no detail messages to add.
      if (vimMsgList != null) {
         msgList.addAll(0, vimMsgList);
      }

      msgList.add(0, getTopLevelMessage(vimMethodFault));

      return msgList;
   }

   /**
    * Translate a vSphere RuntimeFault into a converted state appropriate for
    * deserialization into a vAPI LocalizableMessage list, which then
    * can be internalized a vAPI error object.
    *
    * @param vimRuntimeFault a vSphere API RuntimeFault or nested RuntimeFault
    *        to be converted to a vAPI LocalizableMessage list.
    * @return a vAPI LocalizableMessage list that represents the input fault
    */
   public static List<LocalizableMessage> convertRuntimeFaultToVapiMessages(RuntimeFault vimRuntimeFault) {
      if (vimRuntimeFault == null) {
         return new ArrayList<LocalizableMessage>();
      }

      // The same ordering as for MethodFault applies: summary, then own messages, then the cause
      // chain.
      List<LocalizableMessage> msgList = convertFaultToVapiMessages(vimRuntimeFault.getFaultCause());
      List<LocalizableMessage> vimMsgList = convertToVapiLocalizableMessages(vimRuntimeFault.getFaultMessage());
      if (vimMsgList != null) {
         msgList.addAll(0, vimMsgList);
      }

      msgList.add(0, getTopLevelMessage(vimRuntimeFault));

      return msgList;
   }


   private static LocalizableMessage getTopLevelMessage(Exception ex) {

      // The id uses only the last dotted segment of the VMODL type name. For example,
      // "x.y.NotFound" becomes "vmsg.NotFound.summary". A name without a dot is used whole,
      // because lastIndexOf returns -1.
      String faultName = PbmVlsiUtil.getTypeName(ex.getClass() ).getName();
      String msgId = "vmsg." + faultName.substring(faultName.lastIndexOf(".") + 1) + ".summary" ;
      String defaultMsg = ex.getMessage();
      // A fault without a message still gets a non-null default text.
      if (defaultMsg == null) {
         defaultMsg = UNAVAILABLE_DEFAULT_MSG;
      }

      LocalizableMessage message = new LocalizableMessage.Builder(msgId, defaultMsg,
                  new ArrayList<String>(0)).build() ;
      return message;
   }

   private static List<LocalizableMessage> convertToVapiLocalizableMessages(com.vmware.vim.binding.vmodl.LocalizableMessage msgList[]) {
      List<LocalizableMessage> messages = null;

      // This returns null rather than an empty list, so both fault converters check for null
      // before merging.
      if (msgList == null) {
         return null;
      }

      messages = new ArrayList<LocalizableMessage>(msgList.length);

      for (com.vmware.vim.binding.vmodl.LocalizableMessage m : msgList) {
         // Entries keyed "backtrace" are dropped. Every other key is prefixed, so "foo" becomes
         // the id "vmsg.foo".
         if (!m.getKey().equals(BACKTRACE_KEY)) {
            String defaultLocalizableMessage = m.getMessage();
            if (defaultLocalizableMessage == null) {
               defaultLocalizableMessage = UNAVAILABLE_DEFAULT_MSG;
            }
            LocalizableMessage msg = new LocalizableMessage.Builder("vmsg." + m.getKey(),
               defaultLocalizableMessage, new ArrayList<String>(0)).build();
            messages.add(msg);
         }
      }

      return messages;
   }

   /**
    * Builds an error of the given type. Its messages are the caller's message first, followed by
    * those converted from e.
    */
   public static <T extends com.vmware.vapi.std.errors.Error> T convertToVapiError(Exception e, Class<T> clazz, String msgId, String... params) {
      List<LocalizableMessage> msgList = convertFaultToVapiMessages(e);

      T err = null;
      try {
         // The error type needs an accessible no-arg constructor. Failure to create one is raised
         // as an AssertionError rather than a checked exception.
         err = clazz.newInstance();
      } catch (InstantiationException | IllegalAccessException exc) {
         throw new AssertionError("Should not happen");
      }

      LocalizableMessage msg = messageFactory.getLocalizableMessage(msgId, params);
      msgList.add(0, msg);
      err.setMessages(msgList);

      return err;
   }

   /**
    * A non-fault exception here yields an error with an empty message list.
    */
   public static <T extends com.vmware.vapi.std.errors.Error> T convertToVapiError(Exception e, Class<T> clazz) {
      List<LocalizableMessage> msgList = convertFaultToVapiMessages(e);

      T err = null;
      try {
         err = clazz.newInstance();
      } catch (InstantiationException | IllegalAccessException exc) {
         throw new AssertionError("Should not happen");
      }

      err.setMessages(msgList);

      return err;
   }
}
