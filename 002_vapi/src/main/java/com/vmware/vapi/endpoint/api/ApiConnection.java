/*
 * Describes how to reach an API provider as a mutable bean with value equality over name, URL,
 * protocol and source, and publishes the fixed map of protocols it can use.
 */
package com.vmware.vapi.endpoint.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Where an API provider is reached: its name, URL, protocol and the source it was found in.
 * Equality covers all four fields.
 */
public class ApiConnection {

   /**
    * Supported connection protocols, mapped to the URL scheme each uses.
    */
   public static final Map<String, String> SUPPORTED_PROTOCOLS_MAP;
   static {
      Map<String, String> protocols = new HashMap<String, String>();
      protocols.put("vapi.json.http", "http");
      protocols.put("vapi.json.https", "https");
      // Wrapped once both entries are in, so any later put on the public map throws
      // UnsupportedOperationException.
      SUPPORTED_PROTOCOLS_MAP = Collections.unmodifiableMap(protocols);
   }

   private String name;
   private String url;
   private String protocol;
   private String source;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getUrl() {
      return url;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public String getProtocol() {
      return protocol;
   }

   public void setProtocol(String protocol) {
      this.protocol = protocol;
   }

   public String getSource() {
      return source;
   }

   public void setSource(String source) {
      this.source = source;
   }

   @Override
   public int hashCode() {
      // Built from the same four fields that equals compares, so equal connections hash alike. A
      // setter changes the hash, so don't change a connection while it is a hash set element or
      // map key.
      return Objects.hash(name, url, protocol, source);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      // Comparing classes rather than using instanceof keeps a subclass instance from ever
      // equaling a plain ApiConnection.
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      ApiConnection other = (ApiConnection) obj;
      return Objects.equals(name, other.name) && Objects.equals(url, other.url)
            && Objects.equals(protocol, other.protocol)
            && Objects.equals(source, other.source);
   }

   @Override
   public String toString() {
      return "ApiConnection [name=" + name + ", url=" + url + ", protocol=" + protocol
            + ", source=" + source + "]";
   }
}
