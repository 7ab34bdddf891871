/*
 * Names a store of the certificate store service as keystore settings whose type is always VKS,
 * with equality over the name alone.
 */
package com.vmware.vapi.endpoint.common;

import java.util.Objects;

/**
 * A named store of the certificate store service. Equality covers the name.
 */
public class VecsKeystoreSettings implements KeystoreSettings {

   private String name;

   @Override
   public String getType() {
      return "VKS";
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @Override
   public int hashCode() {
      // Objects.hashCode gives 0 for a null name, so two unnamed settings are equal and hash
      // alike.
      return Objects.hashCode(name);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      return Objects.equals(name, ((VecsKeystoreSettings) obj).name);
   }

   @Override
   public String toString() {
      return "VecsKeystoreSettings [name=" + name + "]";
   }
}
