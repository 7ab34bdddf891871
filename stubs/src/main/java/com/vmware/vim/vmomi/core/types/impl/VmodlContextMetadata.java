/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core.types.impl;

/** The type tables of one binding package, filled by its generated context metadata class. */
public abstract class VmodlContextMetadata {
   protected int version;
   protected String[] versions;
   protected String[] wsdlNames;
   protected String[] types;
   protected String[] dataObjectNames;
   protected String[] dataObjectTypes;

   /** The metadata class of a binding package ({@code <package>.$ContextMetadata}), or null. */
   public static VmodlContextMetadata load(String packageName) {
      try {
         Class<?> clazz = Class.forName(packageName + ".$ContextMetadata");
         return (VmodlContextMetadata) clazz.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException | ClassCastException e) {
         return null;
      }
   }

   /** The Java type listed for a WSDL name, or null. */
   public String findType(String wsdlName) {
      if (wsdlNames != null && types != null) {
         for (int i = 0; i < wsdlNames.length && i < types.length; i++) {
            if (wsdlName.equals(wsdlNames[i])) {
               return types[i];
            }
         }
      }
      return null;
   }

   public String[] getVersions() {
      return versions != null ? versions : new String[0];
   }
}
