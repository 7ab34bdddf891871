/*
 * Registers VMODL packages into the VMODL context one at a time and keeps the most recently
 * returned context in a static field.
 */
package com.vmware.vsphere.client;

import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the VMODL Context.
 *
 */
public class VmodlContextLoader {
   private static final Logger logger = LoggerFactory.getLogger(VmodlContextLoader.class);

   protected static VmodlContext vmodlContext;

   /**
    * Loads the given VMODL packages into the VMODL context, one at a time.
    * Packages that are already registered are skipped.
    */
   public static VmodlContext initContext(final String[] vmodlPackages) throws Exception {
      for (String vmodlPackage : vmodlPackages) {
         try {
            // Loading each package separately means a package that is already registered can be
            // skipped without blocking the ones after it.
            vmodlContext = VmodlContext.initContext(new String[]{vmodlPackage}, true);
            logger.info("VMODL package {} registered", vmodlPackage);
         } catch (VmodlAlreadyLoadedException ex) {
            logger.info("VMODL context is already loaded, ignore.");
         } catch (Exception e) {
            // An IllegalArgumentException is taken to mean the package is already registered. Any
            // other exception is logged and rethrown, which leaves the later packages unloaded.
            if (e instanceof IllegalArgumentException) {
               logger.info("VMODL package {} already registered. Skipping.", vmodlPackage);
            } else {
               logger.error("Failed to register VMODL package {}", vmodlPackage);
               throw e;
            }
         }
      }
      // Null if no call has ever registered a package.
      return vmodlContext;
   }
}
