package com.vmware.vapi.endpoint.common;

import java.util.Objects;

/**
 * A JKS keystore read from a file with a password. Equality covers path and password.
 */
public class JksKeystoreSettings implements KeystoreSettings {

   private String path;
   private String password;

   @Override
   public String getType() {
      return "JKS";
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   /**
    * The password as the keystore API takes it, or null when none is set.
    */
   public char[] getPassword() {
      return (password == null) ? null : password.toCharArray();
   }

   public void setPassword(String password) {
      this.password = password;
   }

   @Override
   public int hashCode() {
      return Objects.hash(path, password);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      JksKeystoreSettings other = (JksKeystoreSettings) obj;
      return Objects.equals(path, other.path) && Objects.equals(password, other.password);
   }

   @Override
   public String toString() {
      return "JksKeystoreSettings [path=" + path + "]";
   }
}
