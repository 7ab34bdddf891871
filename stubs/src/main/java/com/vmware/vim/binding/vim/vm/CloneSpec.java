/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * The public clone spec also has snapshot and memory properties, which this stub leaves out.
 */
public class CloneSpec implements DynamicData {
   private static final long serialVersionUID = 1L;

   public RelocateSpec location;
   public boolean template;
   public ConfigSpec config;
   public Specification customization;
   public boolean powerOn;

   public RelocateSpec getLocation() {
      return location;
   }

   public void setLocation(RelocateSpec location) {
      this.location = location;
   }

   public boolean isTemplate() {
      return template;
   }

   public void setTemplate(boolean template) {
      this.template = template;
   }

   public ConfigSpec getConfig() {
      return config;
   }

   public void setConfig(ConfigSpec config) {
      this.config = config;
   }

   public Specification getCustomization() {
      return customization;
   }

   public void setCustomization(Specification customization) {
      this.customization = customization;
   }

   public boolean isPowerOn() {
      return powerOn;
   }

   public void setPowerOn(boolean powerOn) {
      this.powerOn = powerOn;
   }
}
