/*
 * Produces the "$userAgent" auxiliary value for REST requests: the client's User-Agent header
 * behind a prefix recording how the caller carries its session. The prefix is the configured REST
 * prefix plus "c:" for a vmware-api-session-id cookie only, "h:" for that header only, "b:" for
 * both, and "a:" for neither.
 */
package com.vmware.vapi.endpoint.rest;

import com.vmware.vapi.rest.convert.AuxiliaryDataParser;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * REST UserAgentParser that includes the information
 * if a request has a session header and / or cookie.
 */
public class CookieAwareUserAgentParser implements AuxiliaryDataParser {
   private static final String ANON_PREFIX = "a:";
   private static final String HEADER_PREFIX = "h:";
   private static final String BOTH_PREFIX = "b:";
   private static final String COOKIE_PREFIX = "c:";
   private String cookiePrefix;
   private String anonPrefix;
   private String headerPrefix;
   private String bothPrefix;

   /**
    * The four full prefixes are joined once here. With restPrefix "r", a request carrying both
    * cookie and header with User-Agent "curl/8" becomes "rb:curl/8".
    */
   public CookieAwareUserAgentParser(String restPrefix) {
      cookiePrefix = restPrefix + COOKIE_PREFIX;
      bothPrefix = restPrefix + BOTH_PREFIX;
      anonPrefix = restPrefix + ANON_PREFIX;
      headerPrefix = restPrefix + HEADER_PREFIX;
   }

   @Override
   public Map<String, String> read(HttpServletRequest request) {
      String userAgent = request.getHeader("User-Agent");
      String prefix = getPrefix(request);
      if (userAgent == null) {
         // Without a User-Agent header the value is the bare prefix, such as "ra:".
         userAgent = prefix;
      } else {
         userAgent = prefix+userAgent;
      }
      return Collections.singletonMap("$userAgent", userAgent);
   }

   private String getPrefix(HttpServletRequest request) {
      if (hasSessionCookie(request)) {
         if (hasSessionHeader(request)) {
            return bothPrefix;
         }
         return cookiePrefix;
      }
      if (hasSessionHeader(request)) {
         return headerPrefix;
      }
      return anonPrefix;
   }

   private boolean hasSessionHeader(HttpServletRequest req) {
      return req.getHeader("vmware-api-session-id") != null;
   }

   private boolean hasSessionCookie(HttpServletRequest req) {
      Cookie[] cookies = req.getCookies();
      // getCookies returns null rather than an empty array when the request carries no cookies.
      if (cookies == null) {
         return false;
      }
      for (Cookie c : cookies) {
         if (c.getName().equals("vmware-api-session-id")) {
            return true;
         }
      }
      return false;
   }

}
