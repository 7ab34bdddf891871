package com.vmware.vcenter.common.util;

import com.vmware.vapi.Message;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility methods for dealing with errors
 */
public class ErrorUtil {

   // ExceptionConverter instance
   private final ExceptionConverter exceptionConverter;

   // Private constructor to create an ErrorUtil
   private ErrorUtil(ExceptionConverter exceptionConverter) {
      this.exceptionConverter = exceptionConverter;
   }

   /**
    * Creates an ErrorUtil
    *
    * @param exceptionConverter ExceptionConverter instance
    * @return ErrorUtil instance
    */
   public static ErrorUtil createErrorUtil(ExceptionConverter exceptionConverter) {
      return new ErrorUtil(exceptionConverter);
   }

   /**
    * Get List of LocalizableMessage
    * @param msgId
    * @param args
    * @return List containing a single LocalizableMessage
    */
   public static List<LocalizableMessage> getMessages(String msgId, Object... args) {
      // The list comes from Arrays.asList, so it is fixed-size: add or remove throws
      // UnsupportedOperationException.
      return Arrays.asList(getMessage(msgId, args));
   }

   /**
    * Get LocalizableMessage
    * @param msgId String containing the message id
    * @param args Object... containing arguments
    * @return LocalizableMessage
    */
   private static LocalizableMessage getMessage(String msgId, Object... args) {
      final LocalizableMessage msg = new LocalizableMessage();
      msg.setId(msgId);
      // The default text is formatted from the raw args before they are turned into strings. msgId
      // serves as both the message id and the bundle key.
      msg.setDefaultMessage(getDefaultMessage(msgId, args));
      msg.setArgs(asStringList(args));
      return msg;
   }

   /**
    * Get the default message
    * @param bundleKey String containing message id
    * @param args Object... containing arguments
    * @return String containing default message
    */
   private static String getDefaultMessage(String bundleKey, Object... args) {
      //common core bundle message
      final String defaultMessage = CoreLocalizationUtils.getLocalizedMessage(null, Message.class, bundleKey, args);
      return defaultMessage;
   }

   /**
    * Get the list of arguments
    * @param args Object... containing arguments
    * @return List containing the arguments
    */
   private static List<String> asStringList(Object... args) {
      List<String> strList = new ArrayList<String>(args.length);
      for (Object o : args) {
         // A null argument is added as the string "null".
         strList.add(String.valueOf(o));
      }
      return strList;
   }

   /**
    * Convert a throwable to VAPI error
    * @param t Throwable to convert
    * @return VAPI error
    */
   public RuntimeException convertThrowableToVApiError(Throwable t) {
     // vAPI standard errors are returned unchanged rather than passed through the converter again.
     // Any other throwable is converted.
     if (t instanceof com.vmware.vapi.std.errors.Error) {
         return (com.vmware.vapi.std.errors.Error) t;
     }
     return exceptionConverter.convertToRuntimeException(t);
   }
}
