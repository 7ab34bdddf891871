/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vim.VirtualMachine;

public class InvalidPowerState extends InvalidState {
   private static final long serialVersionUID = 1L;

   public VirtualMachine.PowerState requestedState;
   public VirtualMachine.PowerState existingState;

   public VirtualMachine.PowerState getRequestedState() {
      return requestedState;
   }

   public void setRequestedState(VirtualMachine.PowerState requestedState) {
      this.requestedState = requestedState;
   }

   public VirtualMachine.PowerState getExistingState() {
      return existingState;
   }

   public void setExistingState(VirtualMachine.PowerState existingState) {
      this.existingState = existingState;
   }
}
