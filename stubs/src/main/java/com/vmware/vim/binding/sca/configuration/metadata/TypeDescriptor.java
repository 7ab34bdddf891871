/* Stand-in for the maker's service-configuration API bindings: only what this project calls. */
package com.vmware.vim.binding.sca.configuration.metadata;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.io.Serializable;

/**
 * A data type of configuration properties: a plain type, or a structure of properties.
 */
public class TypeDescriptor implements Serializable {

   private static final long serialVersionUID = 1L;

   public String name;
   public String title;
   public String description;
   public KeyAnyValue[] options;
   public XSFacet[] facets;
   public PropertyDescriptor[] properties;

   public TypeDescriptor(String name, String title, String description, KeyAnyValue[] options,
                         XSFacet[] facets, PropertyDescriptor[] properties) {
      this.name = name;
      this.title = title;
      this.description = description;
      this.options = options;
      this.facets = facets;
      this.properties = properties;
   }
}
