/* Stand-in for the maker's service-configuration API bindings: only what this project calls. */
package com.vmware.vim.binding.sca.configuration.metadata;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.io.Serializable;

/**
 * One configuration property: name, title and description keys, option flags, unit, type,
 * facets, whether it is optional, its default and whether it is immutable.
 */
public class PropertyDescriptor implements Serializable {

   private static final long serialVersionUID = 1L;

   public String name;
   public String title;
   public String description;
   public KeyAnyValue[] options;
   public String unit;
   public TypeDescriptor type;
   public XSFacet[] facets;
   public boolean optional;
   public String defaultValue;
   public boolean immutable;

   public PropertyDescriptor(String name, String title, String description,
                             KeyAnyValue[] options, String unit, TypeDescriptor type,
                             XSFacet[] facets, boolean optional, String defaultValue,
                             boolean immutable) {
      this.name = name;
      this.title = title;
      this.description = description;
      this.options = options;
      this.unit = unit;
      this.type = type;
      this.facets = facets;
      this.optional = optional;
      this.defaultValue = defaultValue;
      this.immutable = immutable;
   }
}
