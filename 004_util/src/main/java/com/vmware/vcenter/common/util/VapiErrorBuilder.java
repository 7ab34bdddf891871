package com.vmware.vcenter.common.util;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds vAPI standard errors with their messages
 */
public class VapiErrorBuilder {

   private VapiErrorBuilder() {
   }

   /**
    * Build an error with one message
    * @param clazz Class of the standard error
    * @param msgId String containing the message id, or the message text itself
    * @param args Object... containing arguments
    * @return the error
    */
   public static <T extends Error> T build(Class<T> clazz, String msgId, Object... args) {
      return build(clazz, ErrorUtil.getMessages(msgId, args));
   }

   /**
    * Build an error with one message
    * @param clazz Class of the standard error
    * @param message LocalizableMessage
    * @return the error
    */
   public static <T extends Error> T build(Class<T> clazz, LocalizableMessage message) {
      return build(clazz, Collections.singletonList(message));
   }

   /**
    * Build an error with messages
    * @param clazz Class of the standard error
    * @param messages List of LocalizableMessage; copied, so the caller may change it afterwards
    * @return the error
    */
   public static <T extends Error> T build(Class<T> clazz, List<LocalizableMessage> messages) {
      final T error;
      try {
         error = clazz.getConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot create error " + clazz.getName(), e);
      }
      error.setMessages(new ArrayList<LocalizableMessage>(messages));
      return error;
   }
}
