package com.vmware.vapi.endpoint.vim;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;

/**
 * Loads the given VMODL packages into a VmodlContext one at a time,
 * skipping packages that are already registered.
 */
public class VmodlContextLoader {
   private static final Logger LOGGER = Logger.get(VmodlContextLoader.class);


   private VmodlContext vmodlContext;

   /**
    * Loads packages one at a time, so one that is already registered does not stop the rest from
    * loading. Returns the context from the most recent successful load, which may come from an
    * earlier call. It is null if no load has ever succeeded.
    */
   public VmodlContext initContext(String[] packages, boolean lazyInit) {
      for (String pckg : packages) {
         try {
            vmodlContext = VmodlContext.initContext(new String[]{pckg}, lazyInit);
            LOGGER.trace("Loaded {0}", pckg);
         } catch (VmodlAlreadyLoadedException e) {
            LOGGER.trace(e, "{0} already registered.", pckg);
         }
      }
      return vmodlContext;
   }
}
