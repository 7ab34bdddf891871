/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.types.impl.VmodlContextMetadata;

import java.util.Set;

/** Finds the binding types of the loaded packages, by class or by WSDL name. */
public class VmodlTypeMap {
   private final Set<String> packages;

   VmodlTypeMap(Set<String> packages) {
      this.packages = packages;
   }

   public static class Factory {
      public static VmodlTypeMap getTypeMap() {
         return VmodlContext.getContext().getVmodlTypeMap();
      }
   }

   /** Null when the class is in none of the loaded packages. */
   public VmodlType getVmodlType(Class<?> clazz) {
      String className = clazz.getName();
      for (String pkg : packages) {
         if (className.startsWith(pkg + ".")) {
            return new VmodlType(clazz);
         }
      }
      return null;
   }

   /**
    * Looks the WSDL name up in each loaded package's context metadata, then as a class of that
    * name in the package; null when none has it.
    */
   public VmodlType getVmodlType(String wsdlTypeName, VmomiService service) {
      for (String pkg : packages) {
         VmodlContextMetadata metadata = VmodlContextMetadata.load(pkg);
         if (metadata != null) {
            String typeName = metadata.findType(wsdlTypeName);
            if (typeName != null) {
               Class<?> clazz = loadClass(typeName);
               if (clazz != null) {
                  return new VmodlType(clazz);
               }
            }
         }
         Class<?> clazz = loadClass(pkg + "." + wsdlTypeName);
         if (clazz != null) {
            wsdlName name = clazz.getAnnotation(wsdlName.class);
            if (name == null || name.value().equals(wsdlTypeName)) {
               return new VmodlType(clazz);
            }
         }
      }
      return null;
   }

   static Class<?> loadClass(String name) {
      try {
         return Class.forName(name, false, VmodlTypeMap.class.getClassLoader());
      } catch (ClassNotFoundException e) {
         return null;
      }
   }
}
