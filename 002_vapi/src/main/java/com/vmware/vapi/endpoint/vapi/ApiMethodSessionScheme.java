/*
 * Immutable pair of a session manager interface and a session key, with equality and hashing over
 * both fields that tolerate null values.
 */
package com.vmware.vapi.endpoint.vapi;

import com.vmware.vapi.core.InterfaceIdentifier;

import java.util.Objects;

/**
 * How a method's sessions are kept: the session manager interface that creates them and the key
 * under which the master session stores them.
 */
public class ApiMethodSessionScheme {

   private final InterfaceIdentifier sessionManager;
   private final String sessionKey;

   public ApiMethodSessionScheme(InterfaceIdentifier sessionManager, String sessionKey) {
      this.sessionManager = sessionManager;
      this.sessionKey = sessionKey;
   }

   public ApiMethodSessionScheme(String sessionManager, String sessionKey) {
      // Wraps the name in a new InterfaceIdentifier and delegates, so both constructors fill the
      // same two fields.
      this(new InterfaceIdentifier(sessionManager), sessionKey);
   }

   public InterfaceIdentifier sessionManager() {
      return sessionManager;
   }

   public String sessionKey() {
      return sessionKey;
   }

   @Override
   public int hashCode() {
      return Objects.hash(sessionManager, sessionKey);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      // instanceof also returns false for null, and it lets an instance of a subclass equal a
      // plain instance when both fields match.
      if (!(obj instanceof ApiMethodSessionScheme)) {
         return false;
      }
      ApiMethodSessionScheme other = (ApiMethodSessionScheme) obj;
      return Objects.equals(sessionManager, other.sessionManager)
            && Objects.equals(sessionKey, other.sessionKey);
   }

   @Override
   public String toString() {
      return "ApiMethodSessionScheme [sessionManager=" + sessionManager + ", sessionKey="
            + sessionKey + "]";
   }
}
