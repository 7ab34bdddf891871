/* Stand-in for the maker's service-configuration API bindings: only what this project calls. */
package com.vmware.vim.binding.sca.configuration.metadata;

import java.io.Serializable;

/**
 * A restriction of a property's values (e.g. its least value) with the restricting value.
 */
public class XSFacet implements Serializable {

   private static final long serialVersionUID = 1L;

   public XSFacetType type;
   public Object value;

   public XSFacet(XSFacetType type, Object value) {
      this.type = type;
      this.value = value;
   }
}
