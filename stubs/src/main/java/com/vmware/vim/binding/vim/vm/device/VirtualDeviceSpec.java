/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.DynamicData;

public class VirtualDeviceSpec implements DynamicData {
   private static final long serialVersionUID = 1L;

   public Operation operation;
   public FileOperation fileOperation;
   public VirtualDevice device;
   public ProfileSpec[] profile;

   public Operation getOperation() {
      return operation;
   }

   public void setOperation(Operation operation) {
      this.operation = operation;
   }

   public FileOperation getFileOperation() {
      return fileOperation;
   }

   public void setFileOperation(FileOperation fileOperation) {
      this.fileOperation = fileOperation;
   }

   public VirtualDevice getDevice() {
      return device;
   }

   public void setDevice(VirtualDevice device) {
      this.device = device;
   }

   public ProfileSpec[] getProfile() {
      return profile;
   }

   public void setProfile(ProfileSpec[] profile) {
      this.profile = profile;
   }

   public enum Operation {
      add, remove, edit
   }

   public enum FileOperation {
      create, destroy, replace
   }
}
