/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import java.util.Calendar;

/**
 * Stub keeps only four properties; the vSphere API's spec info also has changeVersion.
 */
public class CustomizationSpecInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String name;
   public String description;
   public String type;
   public Calendar lastUpdateTime;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public Calendar getLastUpdateTime() {
      return lastUpdateTime;
   }

   public void setLastUpdateTime(Calendar lastUpdateTime) {
      this.lastUpdateTime = lastUpdateTime;
   }
}
