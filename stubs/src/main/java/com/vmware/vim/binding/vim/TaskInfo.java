/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * This stub keeps four properties; the vSphere API's task info also has key, entity, name and
 * progress.
 */
public class TaskInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference task;
   public State state;
   public Object result;
   public Exception error;

   public ManagedObjectReference getTask() {
      return task;
   }

   public void setTask(ManagedObjectReference task) {
      this.task = task;
   }

   public State getState() {
      return state;
   }

   public void setState(State state) {
      this.state = state;
   }

   public Object getResult() {
      return result;
   }

   public void setResult(Object result) {
      this.result = result;
   }

   public Exception getError() {
      return error;
   }

   public void setError(Exception error) {
      this.error = error;
   }

   public enum State {
      queued, running, success, error
   }
}
