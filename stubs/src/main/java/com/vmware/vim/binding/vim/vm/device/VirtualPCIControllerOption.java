/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.option.IntOption;

/**
 * This stub keeps only the SCSI, SATA and NVMe controller counts, while the public
 * VirtualPCIControllerOption also gives counts for other devices such as Ethernet and video cards.
 */
public class VirtualPCIControllerOption extends VirtualDeviceOption {
   private static final long serialVersionUID = 1L;

   public IntOption numSCSIControllers;
   public IntOption numSATAControllers;
   public IntOption numNVMEControllers;

   public IntOption getNumSCSIControllers() {
      return numSCSIControllers;
   }

   public void setNumSCSIControllers(IntOption numSCSIControllers) {
      this.numSCSIControllers = numSCSIControllers;
   }

   public IntOption getNumSATAControllers() {
      return numSATAControllers;
   }

   public void setNumSATAControllers(IntOption numSATAControllers) {
      this.numSATAControllers = numSATAControllers;
   }

   public IntOption getNumNVMEControllers() {
      return numNVMEControllers;
   }

   public void setNumNVMEControllers(IntOption numNVMEControllers) {
      this.numNVMEControllers = numNVMEControllers;
   }
}
