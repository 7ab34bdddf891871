/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class TaskInProgress extends VimFault {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference task;

   public ManagedObjectReference getTask() {
      return task;
   }

   public void setTask(ManagedObjectReference task) {
      this.task = task;
   }
}
