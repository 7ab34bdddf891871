/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

public class TypeName implements Serializable {
   private static final long serialVersionUID = 1L;
   private final String name;

   public TypeName(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof TypeName && name.equals(((TypeName) o).name);
   }

   @Override
   public int hashCode() {
      return name.hashCode();
   }

   /** The WSDL name, the VMODL name's last part ("vim.vm.device.VirtualVmxnet3" gives "VirtualVmxnet3"). */
   @Override
   public String toString() {
      return name.substring(name.lastIndexOf('.') + 1);
   }
}
