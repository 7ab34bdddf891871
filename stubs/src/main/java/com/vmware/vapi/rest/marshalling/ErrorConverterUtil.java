/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.marshalling;

import com.vmware.vapi.std.LocalizableMessage;

import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Builds the messages of the errors the REST layer answers with.
 */
public final class ErrorConverterUtil {

   private static final String BUNDLE = "rest-messages";

   private ErrorConverterUtil() {
   }

   /**
    * The message with the given id, its default text from the REST message bundle (the id
    * itself when the bundle lacks it).
    */
   public static List<LocalizableMessage> fetchLocalizableMessages(String id) {
      String text = id;
      try {
         text = ResourceBundle.getBundle(BUNDLE).getString(id);
      } catch (MissingResourceException e) {
         // no text for this id
      }
      LocalizableMessage message = new LocalizableMessage();
      message.setId(id);
      message.setDefaultMessage(text);
      message.setArgs(Collections.<String>emptyList());
      return Collections.singletonList(message);
   }
}
