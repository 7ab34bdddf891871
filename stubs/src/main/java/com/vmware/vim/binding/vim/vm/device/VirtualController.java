/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm.device;

public class VirtualController extends VirtualDevice {
   private static final long serialVersionUID = 1L;

   public int busNumber;
   public int[] device;

   public int getBusNumber() {
      return busNumber;
   }

   public void setBusNumber(int busNumber) {
      this.busNumber = busNumber;
   }

   public int[] getDevice() {
      return device;
   }

   public void setDevice(int[] device) {
      this.device = device;
   }
}
