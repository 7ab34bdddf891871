/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The binding packages loaded so far, and the type and version tables over them. One context per
 * process: each {@link #initContext} call adds its packages to it.
 */
public class VmodlContext {
   /** The core package (managed objects, faults, the property collector) is always loaded. */
   private static final String CORE_PACKAGE = "com.vmware.vim.binding.vmodl";

   private static final VmodlContext CONTEXT = new VmodlContext();

   private final Set<String> packages = new CopyOnWriteArraySet<>(Collections.singleton(CORE_PACKAGE));
   private final VmodlTypeMap typeMap = new VmodlTypeMap(packages);
   private final VmodlVersionMap versionMap = new VmodlVersionMap(packages);

   public static VmodlContext initContext(String[] packageNames) {
      return initContext(packageNames, true);
   }

   /**
    * Adds the packages to the context. Fails with {@link VmodlAlreadyLoadedException} when every
    * package given was loaded before; an unknown package fails with IllegalArgumentException.
    */
   public static VmodlContext initContext(String[] packageNames, boolean lazyInit) {
      boolean added = false;
      for (String packageName : packageNames) {
         if (!CONTEXT.packages.contains(packageName)) {
            if (Package.getPackage(packageName) == null && !hasClassLoaderPackage(packageName)) {
               throw new IllegalArgumentException("Unknown VMODL package " + packageName);
            }
            CONTEXT.packages.add(packageName);
            added = true;
         }
      }
      if (!added) {
         throw new VmodlAlreadyLoadedException(String.join(",", packageNames));
      }
      return CONTEXT;
   }

   private static boolean hasClassLoaderPackage(String packageName) {
      ClassLoader loader = VmodlContext.class.getClassLoader();
      return loader.getResource(packageName.replace('.', '/')) != null;
   }

   public static VmodlContext getContext() {
      return CONTEXT;
   }

   public VmodlTypeMap getVmodlTypeMap() {
      return typeMap;
   }

   public VmodlVersionMap getVmodlVersionMap() {
      return versionMap;
   }
}
