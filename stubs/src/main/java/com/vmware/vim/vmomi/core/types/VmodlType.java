/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.wsdlName;

/** One binding type: its VMODL name ("vim.fault.NoDiskSpace") and its WSDL name. */
public class VmodlType {
   static final String BINDING_PREFIX = "com.vmware.vim.binding.";

   private final Class<?> typeClass;

   VmodlType(Class<?> typeClass) {
      this.typeClass = typeClass;
   }

   public TypeName getTypeName() {
      fullyQualifiedVmodlName name = typeClass.getAnnotation(fullyQualifiedVmodlName.class);
      if (name != null) {
         return new TypeName(name.value());
      }
      String className = typeClass.getName().replace('$', '.');
      if (className.startsWith(BINDING_PREFIX)) {
         className = className.substring(BINDING_PREFIX.length());
      }
      return new TypeName(className);
   }

   public String getWsdlName() {
      wsdlName name = typeClass.getAnnotation(wsdlName.class);
      return name != null ? name.value() : typeClass.getSimpleName();
   }
}
