/* Stand-in for the maker's service-configuration API bindings: only what this project calls. */
package com.vmware.vim.binding.sca.configuration.metadata;

import java.io.Serializable;

/**
 * The kind of a facet, by name.
 */
public class XSFacetType implements Serializable {

   private static final long serialVersionUID = 1L;

   public enum XSFacetTypeChoice {
      MININCLUSIVE("minInclusive"), MAXINCLUSIVE("maxInclusive");

      private final String value;

      XSFacetTypeChoice(String value) {
         this.value = value;
      }

      @Override
      public String toString() {
         return value;
      }
   }

   public String value;

   public XSFacetType(String value) {
      this.value = value;
   }
}
