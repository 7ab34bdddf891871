package com.vmware.vapi.rest.configuration;

import com.vmware.vapi.rest.auth.UserPassSecurityContextParser;
import com.vmware.vapi.rest.security.SecurityContextParser;

import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;

/**
 * Contains helper methods used when configuring REST-specific beans.
 */
public class ConfigurationHelper {

   /**
    * Creates a new {@link XMLInputFactory} with security protection against
    * external entity processing (XXE).
    * @return {@link XMLInputFactory} with security protection against
    * external entity processing.
    */
   public static XMLInputFactory newXmlInputFactory() {
      XMLInputFactory result = XMLInputFactory.newInstance();
      // With DTD support off, DOCTYPE declarations are rejected, so external entities are never
      // resolved.
      result.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      return result;
   }

   /**
    * Filters parsers.
    * @param all List of all parsers.
    * @param basicAuthEnabled Whether {@link UserPassSecurityContextParser} is
    * enabled.
    * @return Filtered list.
    */
   public static List<SecurityContextParser> filterParsers(
         List<SecurityContextParser> all, boolean basicAuthEnabled) {
      // Works on a copy, so the caller's list is never modified and the order of the other parsers
      // is kept.
      List<SecurityContextParser> result = new LinkedList<>(all);
      if (basicAuthEnabled) {
         return result;
      }

      // Removes only the first UserPassSecurityContextParser. The break is required, because
      // continuing the for-each after remove would throw ConcurrentModificationException.
      for (SecurityContextParser securityContextParser : result) {
         if (securityContextParser instanceof UserPassSecurityContextParser) {
            result.remove(securityContextParser);
            break;
         }
      }

      return result;
   }

}
