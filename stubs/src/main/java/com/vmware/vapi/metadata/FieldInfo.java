/* Stand-in for the maker's API runtime (API metadata): only what this project calls. */
package com.vmware.vapi.metadata;

/**
 * A parameter of an operation: its name and the name of its type.
 */
public class FieldInfo {

   /**
    * The type of a field, by name.
    */
   public static class TypeInfo {
      private final String name;

      public TypeInfo(String name) {
         this.name = name;
      }

      public String getName() {
         return name;
      }
   }

   private final String fieldName;
   private final TypeInfo type;

   public FieldInfo(String fieldName, TypeInfo type) {
      this.fieldName = fieldName;
      this.type = type;
   }

   public String getFieldName() {
      return fieldName;
   }

   public TypeInfo getType() {
      return type;
   }
}
