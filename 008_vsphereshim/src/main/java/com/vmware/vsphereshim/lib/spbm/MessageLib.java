package com.vmware.vsphereshim.lib.spbm;

import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.l10n.StringFormatTemplateFormatter;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Holds the one message factory shared by every class in this package.
 */
public class MessageLib {

   /** The name of the localizable message bundle file. */
   public static final String MSG_BUNDLE_FILE = "vcentershim-spbm";

   private static LocalizableMessageFactory messageFactory;

   static {
      // The bundle is loaded once, at class initialization, with Locale.US. A missing bundle makes
      // initialization fail, and every class that takes the factory statically fails with it.
      final ResourceBundle messageBundle
         = ResourceBundle.getBundle(MSG_BUNDLE_FILE, Locale.US);
      messageFactory = new LocalizableMessageFactory(messageBundle,
                                                     new StringFormatTemplateFormatter());
   }

   /**
    * Return the component vAPI Localizable Messages Factory
    * @return the component vAPI Localizable Messages Factory
    */
   public static LocalizableMessageFactory getMessageFactory() {
      return MessageLib.messageFactory;
   }

}
