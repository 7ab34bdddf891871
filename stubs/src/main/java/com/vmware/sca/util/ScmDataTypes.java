/* Stand-in for the maker's service-configuration API bindings: only what this project calls. */
package com.vmware.sca.util;

/**
 * The data types a configuration property can have; the string form is the type's name.
 */
public enum ScmDataTypes {
   STRING("string"), INTEGER("int"), BOOLEAN("boolean");

   private final String name;

   ScmDataTypes(String name) {
      this.name = name;
   }

   @Override
   public String toString() {
      return name;
   }
}
