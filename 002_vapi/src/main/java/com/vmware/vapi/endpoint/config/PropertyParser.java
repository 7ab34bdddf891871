package com.vmware.vapi.endpoint.config;

import com.vmware.vapi.endpoint.log.Logger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * A class for extracting property values from a
 * {@link java.util.Properties}.
 */
public class PropertyParser {
   private final static String[] EMPTY_STRING_ARRAY = new String[0];
   private final static Logger LOGGER = Logger.get(PropertyParser.class);

   private final Properties properties;


   /**
    * The properties are held by reference, so later changes to them are seen by every parse call.
    */
   public PropertyParser(Properties properties) {
      this.properties = properties;
   }

   /**
    * Equality and hash depend only on the wrapped properties, so two parsers over equal properties
    * are interchangeable.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((properties == null) ? 0 : properties.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) { return true; }
      if (obj == null) { return false; }
      if (getClass() != obj.getClass()) { return false; }
      PropertyParser other = (PropertyParser) obj;
      if (properties == null) {
         if (other.properties != null) { return false; }
      } else if (!properties.equals(other.properties)) { return false; }
      return true;
   }

   /**
    * Get a list of loader names. The list is inside a property whose
    * value is a list of names with comma as a delimiter. In case empty
    * string is returned an empty array is returned.
    */
   public String[] parseNames(String p) {
      String names = properties.getProperty(p);
      if (names == null || names.length() == 0) { return EMPTY_STRING_ARRAY; }
      // A value of only whitespace passes the length check and yields a single empty name. Inner
      // empty entries also stay: "a,,b" gives "a", "", "b". Trailing empty entries are dropped by
      // split.
      String[] result = names.split(",");
      // The result may contain duplicates - we should take that into account
      Set<String> resultSet = new LinkedHashSet<>();
      for (int i = 0; i < result.length; i++) {
         // Trimming before adding makes "a, b,a" collapse to "a", "b", in first-seen order.
         resultSet.add(StringUtils.trim(result[i]));
      }
      return resultSet.toArray(new String[resultSet.size()]);
   }

   /**
    * Parse a required property as an int.
    * @throws IllegalArgumentException If the integer is not found or cannot be parsed.
    */
   public int parseInt(String p) {
      // The value is trimmed before parsing, so " 42 " reads as 42. A blank or missing value
      // counts as absent. Out-of-range text such as "3000000000" fails like any other non-number.
      String result = StringUtils.trim(properties.getProperty(p));
      if (StringUtils.isBlank(result)) {
         LOGGER.error("Failed to find property {0}.", p);
         String message = String.format("Failed to find requred property '%s'. Check the configuration.", p);
         throw new IllegalArgumentException(message);
      }
      try {
         return Integer.parseInt(result);
      } catch (NumberFormatException e) {
         LOGGER.error(e, "Failed to parse property {0}; value={1}.", p, result);
         String message = String.format("Failed to parse property '%s'. Check the configuration.", p);
         throw new IllegalArgumentException(message, e);
      }
   }

   /**
    * Parse an optional property as an int.
    * @param p The propety name
    * @param defaultValue The default value to be used if a value for the specified property is not found
    */
   public int parseInt(String p, int defaultValue) {
      // Same trimming and blank handling as the required variant, but every failure returns the
      // default.
      String result = StringUtils.trim(properties.getProperty(p));
      if (StringUtils.isBlank(result)) {
         LOGGER.trace("Failed to find property {0}; returning default value={1}.", p,
               defaultValue);
         return defaultValue;
      }
      // An unparsable value falls back to the default and is logged only at trace level, so a typo
      // quietly yields the default.
      try {
         return Integer.parseInt(result);
      } catch (NumberFormatException e) {
         LOGGER.trace("Failed to parse property {0}; found value {1}; returning default value={2}.", p, result,
               defaultValue);
         return defaultValue;
      }
   }

   /**
    * Parse a string property. If the property cannot be found a null result is
    * returned.
    */
   public String parseString(String p) {
      // Blank and missing values are both reported as null, and any returned string is already
      // trimmed.
      String result = StringUtils.trim(properties.getProperty(p));
      if (StringUtils.isBlank(result)) {
         return null;
      }
      return result;
   }

   /**
    * Parse a comma separated list of strings.
    *
    * @param name Name of the property/
    * @param defaultValue Default value to be returned if the property is not found.
    *    This may be null.
    * @return The array of strings or {@code defaultValue} if the property is not
    *    found as specified by {@link java.util.Properties} class.
    */
   public String[] parseStringArray(final String name, final String[] defaultValue) {
      // The regex also swallows whitespace around each comma: "a , b,c" gives "a", "b", "c".
      // Duplicates are kept, and split drops trailing empty entries such as the one in "a,b,".
      final String separator = "\\s*,\\s*";
      final String result = StringUtils.trim(properties.getProperty(name));
      if (StringUtils.isBlank(result)) {
         LOGGER.trace("Failed to find property {0}; returning default value={1}.", name,
               defaultValue);
         return defaultValue;
      }
      return result.split(separator);
   }

   /**
    * Parse a required string property. If the property cannot be found an exception is
    * thrown.
    */
   public String parseNonNullString(String p) {
      // The returned value is trimmed, and a blank value is rejected the same way as a missing
      // one.
      String result = StringUtils.trim(properties.getProperty(p));
      if (StringUtils.isBlank(result)) {
         LOGGER.error("Failed to find property {0}.", p);
         String message = String.format(
               "Failed to find required property '%s'. Check the configuration.", p);
         throw new IllegalArgumentException(message);
      }
      return result;
   }

   /**
    * Parse a URL property or throw a RuntimeException if a property is not found or
    * cannot be parsed.
    */
   public URL parseUrl(String p) {
      // The raw value is passed untrimmed. A malformed URL surfaces as an unchecked
      // RuntimeException wrapping the original cause.
      try {
         return new URL(properties.getProperty(p));
      } catch (MalformedURLException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Parse a numeric property or throw a RuntimeException if a property is not found or
    * cannot be parsed.
    */
   public Integer parsePositiveInteger(String p) {
      // The raw value is parsed without trimming, so " 5" fails. A missing property also throws
      // NumberFormatException, which is an IllegalArgumentException.
      return Integer.parseInt(properties.getProperty(p));
   }

   /**
    * Parse an optional property as a positive integer.
    *
    * @param p Name of the property to load.
    * @return The parsed integer, or zero if p is empty or not found.
    * @throws IllegalArgumentException If the supplied property is not null or blank
    *          and is unable to be parsed as an integer.
    */
   public int parseOptionalPositiveInt(String p) {
      return parseOptionalPositiveInt(p, 0);
   }

   /**
    * Parse an optional property as a positive integer.
    *
    * @param p Name of the property to load.
    * @param defaultValue Default value is the property is not set.
    * @return The parsed integer, or defaultValue if p is empty or not found.
    * @throws IllegalArgumentException If the supplied property is not null or blank
    *          and is unable to be parsed as an integer.
    */
   public int parseOptionalPositiveInt(String p, int defaultValue) {
      String property = properties.getProperty(p);
      // Only a blank or missing value takes the default. Anything else, including untrimmed text
      // like " 5 ", goes to parsePositiveInteger and can throw.
      if (StringUtils.isBlank(property)) { return defaultValue; }
      return parsePositiveInteger(p);
   }

   public boolean parseOptionalBoolean(String p) {
      String property = properties.getProperty(p);
      // A missing or blank value yields false, and parseBoolean treats only "true" in any letter
      // case as true.
      if (StringUtils.isBlank(property)) { return false; }

      return Boolean.parseBoolean(property);
   }

   /**
    * A missing property reaches new URI(null), which throws NullPointerException rather than
    * ConfigurationException.
    */
   URI parseUri(String p) throws ConfigurationException {
      return parseUriFromString(properties.getProperty(p));
   }

   URI parseUriFromString(String uriStr) throws ConfigurationException {
      try {
         return new URI(uriStr);
      } catch (URISyntaxException e) {
         throw new ConfigurationException("Failed to set a URI.", e);
      }
   }

   URI parseOptionalUri(String p, String defaultValue) throws ConfigurationException {
      // The default applies only when the key is absent. A key present with an empty value parses
      // as an empty URI.
      String uri = properties.getProperty(p, defaultValue);
      return parseUriFromString(uri);
   }
}
