/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * The public config option also has version, description, guestOSDefaultIndex and capabilities,
 * which this stub lacks.
 */
public class ConfigOption implements DynamicData {
   private static final long serialVersionUID = 1L;

   public GuestOsDescriptor[] guestOSDescriptor;
   public VirtualHardwareOption hardwareOptions;
   public VirtualDevice[] defaultDevice;

   public GuestOsDescriptor[] getGuestOSDescriptor() {
      return guestOSDescriptor;
   }

   public void setGuestOSDescriptor(GuestOsDescriptor[] guestOSDescriptor) {
      this.guestOSDescriptor = guestOSDescriptor;
   }

   public VirtualHardwareOption getHardwareOptions() {
      return hardwareOptions;
   }

   public void setHardwareOptions(VirtualHardwareOption hardwareOptions) {
      this.hardwareOptions = hardwareOptions;
   }

   public VirtualDevice[] getDefaultDevice() {
      return defaultDevice;
   }

   public void setDefaultDevice(VirtualDevice[] defaultDevice) {
      this.defaultDevice = defaultDevice;
   }
}
