/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.DynamicData;

public class VirtualHardware implements DynamicData {
   private static final long serialVersionUID = 1L;

   public int numCPU;
   public int numCoresPerSocket;
   public int memoryMB;
   public VirtualDevice[] device;

   public int getNumCPU() {
      return numCPU;
   }

   public void setNumCPU(int numCPU) {
      this.numCPU = numCPU;
   }

   public int getNumCoresPerSocket() {
      return numCoresPerSocket;
   }

   public void setNumCoresPerSocket(int numCoresPerSocket) {
      this.numCoresPerSocket = numCoresPerSocket;
   }

   public int getMemoryMB() {
      return memoryMB;
   }

   public void setMemoryMB(int memoryMB) {
      this.memoryMB = memoryMB;
   }

   public VirtualDevice[] getDevice() {
      return device;
   }

   public void setDevice(VirtualDevice[] device) {
      this.device = device;
   }
}
