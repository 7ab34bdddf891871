package com.vmware.vcenter.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localization of messages from the bundle that belongs to a class
 */
public class CoreLocalizationUtils {

   /**
    * Suffix of the bundle name: a class of package p uses the bundle "p.messages"
    */
   private static final String BUNDLE_SUFFIX = ".messages";

   private CoreLocalizationUtils() {
   }

   /**
    * Get the localized text of a message
    * @param locale Locale to use, null for the default locale
    * @param clazz Class whose package names the bundle
    * @param bundleKey String containing the message key
    * @param args Object... containing arguments for the {0}-style placeholders
    * @return the bundle's text for the key with the arguments filled in; when the bundle or the
    *         key is missing, the key itself is used as the text
    */
   public static String getLocalizedMessage(Locale locale, Class<?> clazz, String bundleKey, Object... args) {
      String pattern = bundleKey;
      try {
         ResourceBundle bundle = ResourceBundle.getBundle(clazz.getPackage().getName() + BUNDLE_SUFFIX,
               locale == null ? Locale.getDefault() : locale);
         if (bundle.containsKey(bundleKey)) {
            pattern = bundle.getString(bundleKey);
         }
      } catch (MissingResourceException e) {
         // no bundle: the key is the text
      }
      try {
         return new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(args);
      } catch (IllegalArgumentException e) {
         // not a valid pattern: give the text as it is
         return pattern;
      }
   }
}
