/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.types.impl.VmodlContextMetadata;

import java.util.Set;

/** The versions of the loaded packages, from their context metadata. */
public class VmodlVersionMap {
   private final Set<String> packages;

   VmodlVersionMap(Set<String> packages) {
      this.packages = packages;
   }

   public static class Factory {
      public static VmodlVersionMap getVmodlVersionMap() {
         return VmodlContext.getContext().getVmodlVersionMap();
      }
   }

   public VmodlVersion getVersion(Class<?> versionClass) {
      return new VmodlVersion(versionClass);
   }

   /**
    * The version whose class carries the WSDL name {@code type} and the version id
    * {@code version}; null when no loaded package has one.
    */
   public VmodlVersion findVersion(String type, String version) {
      for (String pkg : packages) {
         VmodlContextMetadata metadata = VmodlContextMetadata.load(pkg);
         if (metadata == null) {
            continue;
         }
         for (String versionName : metadata.getVersions()) {
            Class<?> versionClass = VmodlTypeMap.loadClass(versionName);
            if (versionClass == null) {
               continue;
            }
            wsdlName name = versionClass.getAnnotation(wsdlName.class);
            versionId id = versionClass.getAnnotation(versionId.class);
            if (name != null && id != null && name.value().equals(type) && id.value().equals(version)) {
               return new VmodlVersion(versionClass);
            }
         }
      }
      return null;
   }
}
