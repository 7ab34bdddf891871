/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm.device;

public class VirtualSCSIController extends VirtualController {
   private static final long serialVersionUID = 1L;

   public Sharing sharedBus;
   public Integer scsiCtlrUnitNumber;

   public Sharing getSharedBus() {
      return sharedBus;
   }

   public void setSharedBus(Sharing sharedBus) {
      this.sharedBus = sharedBus;
   }

   public Integer getScsiCtlrUnitNumber() {
      return scsiCtlrUnitNumber;
   }

   public void setScsiCtlrUnitNumber(Integer scsiCtlrUnitNumber) {
      this.scsiCtlrUnitNumber = scsiCtlrUnitNumber;
   }

   public enum Sharing {
      noSharing, virtualSharing, physicalSharing
   }
}
